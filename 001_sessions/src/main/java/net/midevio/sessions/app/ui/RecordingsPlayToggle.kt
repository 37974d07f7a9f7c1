/*
 * Toggles playback for one recording, pausing it if its id is the one playing and otherwise
 * playing it.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import net.midevio.sessions.app.AudioPlayer
import net.midevio.sessions.app.voice.LocalRecording

private fun recordingsPlayToggle(
    r: LocalRecording,
    paused: SnapshotStateMap<String, Float>,
    playingId: androidx.compose.runtime.MutableState<String?>,
    player: androidx.compose.runtime.MutableState<AudioPlayer?>,
) {
    if (playingId.value == r.id) {
        pause(player, playingId, paused)
    } else {
        // Starts from the value stored in paused for this id, or 0f when there is none.
        play(player, paused, playingId, r, paused[r.id] ?: 0f)
    }
}
