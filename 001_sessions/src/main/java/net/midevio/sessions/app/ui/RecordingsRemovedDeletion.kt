/*
 * Deletes the uploaded copy of each removed recording in turn, awaiting each call.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.LocalRecording

private suspend fun recordingsRemovedDeletion(removed: List<LocalRecording>, vm: SessionsViewModel) {
    for (r in removed) {
        // Recordings without an r2Key are skipped.
        val k = r.r2Key ?: continue
        vm.api.deleteVoiceRecording(k)
    }
}
