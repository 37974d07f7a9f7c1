/*
 * Adapts shared scrubber state to DisposableEffectResult so it can be released on disposal.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import net.midevio.sessions.app.voice.GrainScrubber

/** Release the scrubber when the effect leaves composition. */
private class WaveformScrubberDisposable(
    private val scrubber: MutableState<GrainScrubber?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The state is read at dispose time, so a scrubber loaded later is still released; null
        // skips it.
        scrubber.value?.release()
    }
}
