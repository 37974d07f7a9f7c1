package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.app.PickedFile
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.VoiceActions

private suspend fun uploadAndReport(
    vm: SessionsViewModel,
    uris: List<PickedFile>,
    uploading: MutableState<Boolean>,
) {
    // The upload result message is shown as-is; any failure becomes an error message instead.
    val msg = try {
        uploadFiles(vm, uris)
    } catch (e: Throwable) {
        "Upload failed: ${e.message}"
    }
    VoiceActions.showToast(msg)
    // Cleared on success and failure alike, because the catch turns every exception into a toast
    // message.
    uploading.value = false
}
