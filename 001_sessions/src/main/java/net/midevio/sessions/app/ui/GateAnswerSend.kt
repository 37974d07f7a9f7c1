/*
 * Sends a user's answer to a gate, or a dismissal, through the view model's API, and keeps the
 * Compose state in step while it runs. That state is the picked option, the other-answer toggle,
 * the sending flag and the error text. Small read and write helpers wrap each MutableState.
 * stageAttachment switches the form to the other-answer input. sendAnswer sets sending and clears
 * the error before it launches the request. Every failure branch turns sending back off so SEND
 * can be tapped again, while success removes the gate locally, shows a toast, calls onDone and
 * refreshes the gate list.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.kit.core.ApiException
import net.midevio.kit.ui.Haptics
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.VoiceActions
import net.midevio.sessions.core.Gate
import net.midevio.sessions.core.GateAnswerResult

private fun readPicked(picked: MutableState<String?>): String? = picked.value

private fun writePicked(picked: MutableState<String?>, s: String?) {
    picked.value = s
}

private fun readOther(other: MutableState<String?>): String? = other.value

private fun writeOther(other: MutableState<String?>, s: String?) {
    other.value = s
}

private fun readOtherOpen(otherOpen: MutableState<Boolean>): Boolean = otherOpen.value

private fun writeOtherOpen(otherOpen: MutableState<Boolean>, z: Boolean) {
    otherOpen.value = z
}

private fun readShowDetails(showDetails: MutableState<Boolean>): Boolean = showDetails.value

private fun writeShowDetails(showDetails: MutableState<Boolean>, z: Boolean) {
    showDetails.value = z
}

private fun readSending(sending: MutableState<Boolean>): Boolean = sending.value

private fun writeSending(sending: MutableState<Boolean>, z: Boolean) {
    sending.value = z
}

private fun readError(error: MutableState<String?>): String? = error.value

private fun writeError(error: MutableState<String?>, s: String?) {
    error.value = s
}

/**
 * Staging an attachment also opens the other-answer input and clears any picked option, so
 * readPicked returns null when the answer is sent later.
 */
private fun stageAttachment(
    staged: SnapshotStateList<Attachment>,
    otherOpen: MutableState<Boolean>,
    picked: MutableState<String?>,
    a: Attachment,
) {
    staged.add(a)
    writeOtherOpen(otherOpen, true); writePicked(picked, null)
}

private fun readConfirmDismiss(confirmDismiss: MutableState<Boolean>): Boolean = confirmDismiss.value

private fun writeConfirmDismiss(confirmDismiss: MutableState<Boolean>, z: Boolean) {
    confirmDismiss.value = z
}

private fun sendAnswer(
    ready: Boolean,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
    vm: SessionsViewModel,
    g: Gate,
    answerText: String,
    onDone: () -> Unit,
    picked: MutableState<String?>,
    dismiss: Boolean = false,
) {
    // A dismiss skips the readiness check but is ignored while a send is in flight.
    if (if (dismiss) readSending(sending) else !ready) return
    // Both flags are written before the coroutine launches, so a dismiss that arrives while this
    // send runs is stopped by the guard above.
    writeSending(sending, true); writeError(error, null)
    scope.launch {
        try {
            // A non-dismiss answer also sends the option id and the contract's content hash.
            val answer: GateAnswerResult = if (dismiss) {
                vm.api.answerGate(g.id, null, null, dismiss = true)
            } else {
                // An empty note is sent as null, but whitespace is kept: "" becomes null, while "
                // " is sent as " ".
                val note = answerText.ifEmpty { null }
                val option = readPicked(picked)
                vm.api.answerGate(
                    g.id, option, note, optionId = GateRules.optionId(g, option),
                    contentHash = g.contract?.content_hash,
                )
            }
            // A failed answer leaves the gate open.
            if (answer.failed) {
                Haptics.error()
                writeError(error, answer.note ?: "Not sent. The gate is still open.")
                writeSending(sending, false)
                // The gates are refreshed so the list shows the gate's current server state after
                // the rejected answer.
                vm.refreshGates()
                return@launch
            }
            Haptics.success()
            // The gate is dropped from the local store before the toast and onDone, then the list
            // is reloaded from the server.
            GatesStore.remove(g.id)
            VoiceActions.showToast(GateRules.answeredToast(g.label, dismiss, answer))
            onDone()
            vm.refreshGates()
        } catch (e: ApiException) {
            Haptics.error()
            val code = e.status
            writeError(error, when (code) {
                404 -> "This gate is no longer open."
                // The "changed" check runs first, so a message that contains both phrases is shown
                // as a changed email or file.
                409 -> if (e.message?.contains("changed") == true)
                    "The email or file changed since you opened it. Check the new version and answer again."
                else if (e.message?.contains("Nothing is waiting") == true)
                    "Nothing is waiting at this gate any more."
                else "Already answered on another device."
                502 -> "Villiers could not show what would be sent. Try again in a minute."
                422 -> {
                    // Show the server's reason from the body's "error" field.
                    val detail = e.message?.substringAfter("\"error\":\"")?.substringBefore('"') ?: "check your answer"
                    "Could not send: $detail."
                }
                else -> "Could not send ($code). Try again."
            })
            // Only 404 and 409 mean the gate changed on the server, so only they reload the list.
            if (code == 404 || code == 409) vm.refreshGates()
            writeSending(sending, false)
        } catch (e: Exception) {
            // Any other failure: the answer is kept and sending is enabled again.
            writeError(error, "Could not reach the server after several tries. Your answer is kept: tap SEND to try again.")
            writeSending(sending, false)
        }
    }
}
/**
 * Shows the gate's what_happened text as linked text in 11-size mono with a 17sp line height.
 */
@Composable private fun gateDetailWhatHappened(g: Gate) {
    LinkedText(g.what_happened, mono(11).copy(lineHeight = 17.sp), Seq1.display(0.7f))
}
