/*
 * Draws a recording's waveform as vertical bars that the user can drag across to scrub, plus two
 * small icon buttons for list rows. Waveform loads peaks per path, polls the player for progress,
 * and picks the highlighted fraction from an active drag first, then live playback, then the
 * paused position. A drag asks onScrubStart whether playback was running and passes that flag,
 * with the final fraction, to onScrubEnd. StateIcon turns an upload state string into a tint and a
 * test tag.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.AudioPlayer
import net.midevio.sessions.app.voice.LocalRecording

@Composable
internal fun Waveform(r: LocalRecording, player: AudioPlayer?, pausedAt: Float?, onScrubStart: () -> Boolean, onScrubEnd: (fraction: Float, wasPlaying: Boolean) -> Unit) {
    // Stays null until Waveforms.peaks returns and reloads when r.path changes.
    val peaks by produceState<FloatArray?>(null, r.path) { value = Waveforms.peaks(r.path) }
    // Gesture input is attached only once peaks exist, so no scrub can start over the placeholder
    // line.
    val hasPeaks = peaks != null
    // Read from the player every 16 ms while it plays; 0 when there is none.
    val progress by produceState(0f, player) {
        while (player != null) {
            // coerceAtLeast(1) avoids dividing by a zero duration, and any exception from the
            // player yields 0; for example, 3000 ms of 12000 ms gives 0.25.
            value = runCatching { player.positionMs.toFloat() / player.durationMs.coerceAtLeast(1) }.getOrDefault(0f)
            delay(16)
        }
    }
    var scrubAt by remember { mutableStateOf<Float?>(null) }
    Canvas(
        Modifier.fillMaxWidth().height(WAVE_H).clipToBounds().then(if (hasPeaks) Modifier.pointerInput(r.path) {
            // Captured at drag start so that both drag end and drag cancel report the same flag,
            // and both commit the last scrub position.
            var wasPlayingAtDragStart = false
            detectDragGestures(onDragStart = { o ->
                    wasPlayingAtDragStart = onScrubStart()
                    scrubAt = (o.x / size.width).coerceIn(0f, 1f)
                }, onDrag = { change, _ ->
                    change.consume()
                    scrubAt = (change.position.x / size.width).coerceIn(0f, 1f)
                }, onDragEnd = {
                    val frac = scrubAt
                    scrubAt = null
                    if (frac != null) onScrubEnd(frac, wasPlayingAtDragStart)
                }, onDragCancel = {
                    val frac = scrubAt
                    scrubAt = null
                    if (frac != null) onScrubEnd(frac, wasPlayingAtDragStart)
                })
        } else Modifier)
    ) {
        val p = peaks
        if (p == null) {
            // Not decoded yet: a dim centerline rather than nothing
            val y = size.height / 2
            drawLine(Seq1.display(0.10f), Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
            return@Canvas
        }
        // A null result means no position at all, so every bar is drawn dim and no playhead
        // appears.
        val at = scrubAt ?: if (player != null) progress else pausedAt
        val playedX = size.width * (at ?: 0f)
        // Each peak gets an equal slot, with the bar centred in it. For example, a width of 300
        // with 100 peaks gives step 3, centres at 1.5, 4.5 and so on, and a stroke of 1.8.
        val step = size.width / p.size
        p.forEachIndexed { i, amp ->
            val x = i * step + step / 2
            // The 1 px floor keeps silent stretches visible.
            val h = (amp * size.height).coerceAtLeast(1f)
            val color = if (at != null && x <= playedX) Seq1.waveTeal else Color(0x2ED6D3D1)
            val y1 = (size.height - h) / 2
            val y2 = (size.height + h) / 2
            drawLine(color, Offset(x, y1), Offset(x, y2), strokeWidth = step * 0.6f)
        }
        // The playhead is drawn only when there is a position.
        at?.let { drawLine(Seq1.waveTeal, Offset(playedX, 0f), Offset(playedX, size.height), strokeWidth = 1.dp.toPx()) }
    }
}

@Composable
internal fun RowIcon(icon: ImageVector, desc: String, tint: Color, size: Int, onClick: () -> Unit) {
    // The button keeps a 44 dp touch target whatever icon size is passed in.
    IconButton(onClick, Modifier.size(44.dp)) {
        Icon(icon, desc, tint = tint, modifier = Modifier.size(size.dp))
    }
}

@Composable
internal fun StateIcon(icon: ImageVector, desc: String, state: String, onClick: () -> Unit) {
    IconButton(onClick, Modifier.size(44.dp)) {
        // Teal once done, red on failure, dimmed while launching.
        val tint = when (state) {
            "done" -> Seq1.teal
            "fail" -> Color(0xFFC0392B)
            "launching" -> Seq1.display(0.3f)
            else -> Seq1.display(0.7f)
        }
        // The tag includes the state, so each state can be told apart by its tag.
        Icon(icon, desc, tint = tint, modifier = Modifier.size(22.dp).testTag(TestTags.upload(state)))
    }
}
