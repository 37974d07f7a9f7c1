/*
 * Renders one lazy-list row for the recording at an index, wiring play, pause and seek callbacks
 * that all share the same player, playing-id and paused-position state.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import net.midevio.sessions.app.AudioPlayer
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.LocalRecording

// One row of the recordings list.
class RecordingItemContent(
    private val items: List<Any?>,
    private val vm: SessionsViewModel,
    private val player: MutableState<AudioPlayer?>,
    private val paused: SnapshotStateMap<String, Float>,
    private val playingId: MutableState<String?>,
) {
  @Composable
  fun LazyItemScope.Item(i: Int) {
    // Every item must be a recording; any other type fails this cast with a ClassCastException.
    val r = items[i] as LocalRecording
    val playing = playingId.value == r.id
    // Callbacks are remembered per recording.
    val toggle = remember(r) { TogglePlayback(r, paused, playingId, player) }
    // Only the row whose id matches the playing id gets the player; other rows get null, and
    // restorePct is null when no position was stored.
    RecordingRow(
        vm, r, playing,
        onTogglePlayback = toggle,
        currentPlayer = player.value.takeIf { playingId.value == r.id },
        restorePct = paused[r.id],
        pauseIfPlaying = remember(r) { PauseIfPlaying(r, playingId, player, paused) },
        onProgressChanged = remember(r) { PlaybackProgressChanged(r, paused, player, playingId) },
    )
  }
}
