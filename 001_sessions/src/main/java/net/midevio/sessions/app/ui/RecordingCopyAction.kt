package net.midevio.sessions.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.LocalRecording

/** Render (on demand) + copy a recording's dictation line, show the result
 *  for a moment, then reset the copy state. */
private suspend fun recordingCopyAction(
    r: LocalRecording,
    label: String,
    vm: SessionsViewModel,
    copyState: androidx.compose.runtime.MutableState<String>,
) {
    // Any failure while building or copying the line shows "error" instead of propagating.
    runCatching {
        // Uploads only when no line is stored yet, off the main thread.
        val line = r.dictationString
            ?: withContext(Dispatchers.IO) { recordingDictationLine(r, label, vm) }
        copyToClipboard(line)
    }.onSuccess { copyState.value = "done" }
        .onFailure { copyState.value = "error" }
    // Success shows for 2.5 s, error for 3 s.
    delay(if (copyState.value == "done") 2500 else 3000)
    copyState.value = "idle"
}
