package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import net.midevio.sessions.app.AudioPlayer
import net.midevio.sessions.app.voice.LocalRecording

internal class PlaybackProgressChanged(
    private val r: LocalRecording,
    private val paused: SnapshotStateMap<String, Float>,
    private val player: MutableState<AudioPlayer?>,
    private val playingId: MutableState<String?>,
) : (Float, Boolean) -> Unit {
    // A seek on a playing clip plays it from the new position; otherwise
    // the position is stored for the next play.
    override fun invoke(frac: Float, wasPlaying: Boolean) {
        // Uses the caller's wasPlaying flag, not playingId; when false, only the recording's
        // stored position is overwritten.
        if (wasPlaying) play(player, paused, playingId, r, frac)
        else paused[r.id] = frac
    }
}
