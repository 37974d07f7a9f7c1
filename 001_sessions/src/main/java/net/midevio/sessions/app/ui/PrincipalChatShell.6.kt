/*
 * Private helpers for a chat screen that read and update Compose state holders passed in by the
 * caller, from UI callbacks and launched coroutines. Picked files are uploaded into a staged
 * attachment list, which sendMessage packs into the message body together with the trimmed text.
 * The uploading and waiting flags block repeated actions, and two LazyList builders draw the
 * thread and the saved recordings.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.PickedFile
import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.app.voice.PrincipalVoice
import net.midevio.sessions.core.ChatMessage
import net.midevio.sessions.core.PrincipalApi
import net.midevio.sessions.core.PrincipalAttachment
import net.midevio.sessions.core.PrincipalChat

private fun uploadFiles(
    scope: CoroutineScope,
    uploading: MutableState<Boolean>,
    problem: MutableState<String?>,
    staged: MutableState<List<PrincipalAttachment>>,
    api: PrincipalApi,
    chat: PrincipalChat,
    onProblem: (String, Throwable) -> Unit,
    files: List<PickedFile>,
) {
    // An upload already in progress makes further picks return here, so two upload loops never run
    // at once.
    if (files.isEmpty() || uploading.value) return
    uploading.value = true
    problem.value = null
    scope.launch {
        // At most 10 attachments can be staged at once.
        for (f in files.take((10 - staged.value.size).coerceAtLeast(0))) {
            // A failed file records the problem and reports it, then the loop goes on to the next
            // file.
            try {
                val a = withContext(Dispatchers.IO) { uploadFile(api, chat, f) }
                staged.value = staged.value + a
            } catch (e: Throwable) {
                problem.value = plainProblem(e).first
                onProblem("attach", e)
            }
        }
        uploading.value = false
    }
}

private fun sendMessage(
    scope: CoroutineScope,
    typed: MutableState<String>,
    staged: MutableState<List<PrincipalAttachment>>,
    problem: MutableState<String?>,
    waiting: MutableState<Boolean>,
    api: PrincipalApi,
    chat: PrincipalChat,
    onProblem: (String, Throwable) -> Unit,
) {
    val text = typed.value.trim()
    val files = staged.value
    // Nothing is sent when the trimmed text and the staged list are both empty.
    if (text.isEmpty() && files.isEmpty()) return
    val attachments = files.map { Attachment(it.url, it.name, it.mime, it.size) }
    val body = messageWithAttachments(attachments, text)
    // The input is cleared before the call, but text and files stay in locals so the catch block
    // can put them back.
    typed.value = ""
    staged.value = emptyList()
    problem.value = null
    waiting.value = true
    scope.launch {
        try {
            withContext(Dispatchers.IO) { deliverMessage(api, chat, body, files) }
        } catch (e: Throwable) {
            // waiting is cleared here only on failure.
            waiting.value = false
            typed.value = text
            staged.value = files
            problem.value = plainProblem(e).first
            onProblem("send", e)
        }
    }
}

private fun androidx.compose.foundation.lazy.LazyListScope.chatThreadItems(
    messages: MutableState<List<ChatMessage>>,
    clipboard: ClipboardManager,
    waiting: MutableState<Boolean>,
) {
    // Items are keyed by message id, and the lambda copies the message body to the clipboard.
    items(items = messages.value, key = { it.id }) { msg ->
        line(msg, !sendable(msg)) { clipboard.setText(androidx.compose.ui.text.AnnotatedString(msg.body)) }
    }
    // The dots row comes after the last message while waiting is set.
    if (waiting.value) {
        item { WaitingDots() }
    }
}

private fun removeStagedAttachment(f: PrincipalAttachment, staged: MutableState<List<PrincipalAttachment>>) {
    // List minus drops only the first element equal to f.
    staged.value = staged.value - f
}

private fun onChatTextChanged(
    typed: MutableState<String>,
    problem: MutableState<String?>,
    it: String,
) {
    typed.value = it
    problem.value = null
}

private fun toggleRecording(
    recordingHere: Boolean,
    api: PrincipalApi,
    chat: PrincipalChat,
    problem: MutableState<String?>,
) {
    // A recording running here is stopped; otherwise the problem is cleared and a new one starts
    // under the chat's name.
    if (recordingHere) PrincipalVoice.stop()
    else {
        problem.value = null
        PrincipalVoice.start(api, chat.name)
    }
}

private fun androidx.compose.foundation.lazy.LazyListScope.recordingsSheetItems(
    items: State<List<LocalRecording>>,
    stamp: SimpleDateFormat,
    api: PrincipalApi,
    onDone: () -> Unit,
) {
    // Rows are keyed by recording id.
    items(items = items.value, key = { it.id }) { rec ->
        RecordingRow(rec, stamp, api, onDone)
    }
}
