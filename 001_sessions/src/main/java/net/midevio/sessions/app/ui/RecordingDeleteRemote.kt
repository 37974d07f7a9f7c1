package net.midevio.sessions.app.ui

import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.LocalRecording

/** Delete a recording's uploaded copy, if it has one. */
private suspend fun recordingDeleteRemote(r: LocalRecording, vm: SessionsViewModel) {
    // A recording with no r2Key was never uploaded, so nothing is deleted.
    val k = r.r2Key ?: return
    vm.api.deleteVoiceRecording(k)
}
