package net.midevio.sessions.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.sessions.app.voice.GrainScrubber
import net.midevio.sessions.app.voice.LocalRecording

/**
 * One press from touch-down to lift: start a seek at the touch-down fraction (so a tap seeks too),
 * follow drag moves through the scrubber, and on lift end the scrub and hand the final fraction
 * to the commit callback ([Triple.second]) together with whether playback was running at touch-down.
 */
private suspend fun AwaitPointerEventScope.waveformScrubGesture(
    scrubber: MutableState<GrainScrubber?>,
    scope: CoroutineScope,
    durationSecs: Double,
    latest: State<Triple<() -> Boolean, (Float, Boolean) -> Unit, Float>>,
    scrubAt: MutableState<Float?>,
    recording: LocalRecording,
    progress: MutableFloatState,
) {
    val down = awaitFirstDown()
    down.consume()
    // Read before the seek starts, so it reflects playback at touch-down.
    val wasPlaying = latest.value.first()
    var fraction = scrubFraction(down.position.x)
    scrubAt.value = fraction
    // Creation is launched, not awaited, so on the first press begin below still finds null.
    if (scrubber.value == null) scope.launch { WaveformLoader(scrubber, recording).run() }
    scrubber.value?.begin(fraction * durationSecs)
    while (true) {
        val event = awaitPointerEvent()
        // A missing change for the first pointer ends the press the same as a lift.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        change.consume()
        fraction = scrubFraction(change.position.x)
        scrubAt.value = fraction
        scrubber.value?.move(fraction * durationSecs)
    }
    scrubber.value?.end()
    scrubAt.value = null
    latest.value.second(fraction, wasPlaying)
    if (!wasPlaying) progress.floatValue = fraction
}

/**
 * Drags past either edge clamp: with width 400, x 100 gives 0.25 and x -20 gives 0.
 */
private fun AwaitPointerEventScope.scrubFraction(x: Float): Float = (x / size.width).coerceIn(0f, 1f)
