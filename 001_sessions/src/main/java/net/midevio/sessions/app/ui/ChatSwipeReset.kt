/*
 * Springs a swiped chat row back to rest by animating the shared drag offset to zero.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** The extracted body of the dismiss-animation coroutine. */
internal class ChatSwipeReset(
    val drag: Animatable<Float, AnimationVector1D>,
) {
    suspend fun reset() {
        // 120 * 7 / 3 is 280 ms in integer arithmetic.
        drag.animateTo(0f, tween(120 * 7 / 3))
    }
}
