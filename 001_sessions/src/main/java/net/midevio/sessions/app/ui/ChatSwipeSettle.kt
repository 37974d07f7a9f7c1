package net.midevio.sessions.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import net.midevio.sessions.app.SessionsViewModel

/** The extracted body of the commit-animation coroutine. */
internal class ChatSwipeSettle(
    val nav: ChatSwipe.Nav,
    val drag: Animatable<Float, AnimationVector1D>,
    val widthPx: Float,
    val vm: SessionsViewModel,
) {
    suspend fun settle() {
        val w = widthPx
        if (nav != ChatSwipe.Nav.NONE) {
            // Content slides off past the row's far edge, then the chat switches.
            val dir = if (nav == ChatSwipe.Nav.NEXT) 1 else -1
            // With a 1000px row, NEXT slides to -1100px. The extra 10% keeps any edge from staying
            // visible.
            drag.animateTo(
                -dir * w * 1.1f,
                tween(200, easing = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)),
            ) // 200ms
            // The chat switches only after the slide-off finishes. With NONE, only the return to 0
            // runs.
            if (nav == ChatSwipe.Nav.NEXT) vm.cycleChat(1) else vm.chatBack()
            drag.snapTo(dir * w * 1.1f) // new content enters from the opposite edge
        }
        // 280ms
        drag.animateTo(0f, tween(160 * 7 / 4, easing = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)))
    }
}
