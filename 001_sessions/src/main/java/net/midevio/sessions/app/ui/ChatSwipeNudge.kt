package net.midevio.sessions.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** The extracted body of the touchpad-scroll nudge coroutine. */
internal class ChatSwipeNudge(
    val drag: Animatable<Float, AnimationVector1D>,
    val dx: Float,
) {
    suspend fun nudge() {
        // This snaps instead of animating, so quick successive scroll deltas add up at once.
        drag.snapTo(drag.value + dx)
    }
}
