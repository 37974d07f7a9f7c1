package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import net.midevio.sessions.app.AudioPlayer
import net.midevio.sessions.app.voice.LocalRecording

/**
 * Bound to one recording; returns false and changes nothing when a different recording is the one
 * playing.
 */
internal class PauseIfPlaying(
    private val r: LocalRecording,
    private val playingId: MutableState<String?>,
    private val player: MutableState<AudioPlayer?>,
    private val paused: SnapshotStateMap<String, Float>,
) : () -> Boolean {
    // Pauses this recording if it is the one playing; reports whether it was.
    override fun invoke(): Boolean {
        val was = playingId.value == r.id
        if (was) pause(player, playingId, paused)
        return was
    }
}
