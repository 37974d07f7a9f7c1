package net.midevio.sessions.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.AudioPlayer
import net.midevio.sessions.app.voice.LocalRecording

@Composable
private fun Waveform(
    r: LocalRecording,
    player: AudioPlayer,
    pausedAt: Float?,
    onScrubStart: () -> Boolean,
    onScrubEnd: (Float, Boolean) -> Unit,
) {
    // Peaks are computed off the main thread and recomputed only when the recording id changes;
    // until they arrive, only the playhead is drawn.
    val peaks by produceState<FloatArray?>(null, r.id) {
        value = withContext(Dispatchers.Default) { computeWaveformPeaks(r) }
    }
    var progress by remember { mutableFloatStateOf(0f) }
    // The x (0..1) being dragged while the finger is down; null otherwise. While set it replaces
    // `progress` for the playhead so it tracks the finger.
    val scrubAt = remember { mutableStateOf<Float?>(null) }
    LaunchedEffect(player) {
        while (player != null) {
            // Dividing by at least 1 keeps a zero duration from dividing by zero, and any failure
            // reading the player shows 0 instead of throwing. Polling every 16 ms gives roughly
            // one update per 60 Hz frame.
            progress = runCatching { player.positionMs.toFloat() / player.durationMs.coerceAtLeast(1) }
                .getOrDefault(0f)
            delay(16)
        }
    }
    val scope = rememberCoroutineScope()
    // Seconds under the finger while scrubbing; cleared when this recording's bar leaves.
    val scrubber = remember(r.id) { mutableStateOf<Float?>(null) }
    DisposableEffect(r.id) {
        onDispose { scrubber.value = null }
    }
    val DUR = r.durationMs / 1000.0
    // The gesture block restarts only when r.id changes, so it reads the callbacks and pausedAt
    // through this state to see the newest ones.
    val latest = rememberUpdatedState(Triple(onScrubStart, onScrubEnd, pausedAt))
    // Drag the bar to move the playhead; on release onScrubEnd gets the fraction and what
    // onScrubStart reported when the drag began.
    Canvas(
        Modifier
            .padding(top = 8.dp)
            .fillMaxWidth()
            .height(40.dp)
            .semantics {
                contentDescription = "Waveform"
            }
            .pointerInput(r.id) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    val wasPlaying = latest.value.first()
                    // For example, a touch at 150 px on a 300 px bar gives 0.5, and with a 120 s
                    // recording the scrubber shows 60 s.
                    var x = (down.position.x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f)
                    scrubAt.value = x
                    scrubber.value = (x * DUR).toFloat()
                    down.consume()
                    while (true) {
                        // If the pointer disappears from the event without an up, the drag still
                        // ends with the last x.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        x = (change.position.x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f)
                        scrubAt.value = x
                        scrubber.value = (x * DUR).toFloat()
                        change.consume()
                        if (change.changedToUp()) break
                    }
                    // Setting progress right away keeps the playhead from jumping back before the
                    // next poll.
                    progress = x
                    scrubAt.value = null
                    scrubber.value = null
                    latest.value.second(x, wasPlaying)
                }
            }
    ) {
        val bars = peaks
        // The finger wins over the paused position, which wins over the polled progress.
        val shown = (scrubAt.value ?: pausedAt ?: progress).coerceIn(0f, 1f)
        if (bars != null && bars.isNotEmpty()) {
            val step = size.width / bars.size
            bars.forEachIndexed { i, peak ->
                val h = (peak.coerceIn(0f, 1f) * size.height).coerceAtLeast(1f)
                drawRect(
                    color = if (i * step <= size.width * shown) Color.White else Color.Gray,
                    topLeft = Offset(i * step, (size.height - h) / 2),
                    size = Size(step * 0.6f, h),
                )
            }
        }
        drawRect(Color.White, Offset(size.width * shown - 1f, 0f), Size(2f, size.height))
    }
}
