package net.midevio.sessions.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hides the app header once the content has scrolled [hideAfterPx] in one
 * direction and brings it back after [revealAfterPx] in the other.
 *
 * Bind [connection] with `Modifier.nestedScroll(...)`.
 */
class HeaderHide(
    private val scope: CoroutineScope,
    private val hideAfterPx: Float,
    private val revealAfterPx: Float,
) {
    /** 0 = visible, 1 = hidden. */
    val hidden = Animatable(0f)

    /** Distance scrolled in the current direction; restarts when the direction flips. */
    private var travelled = 0f

    private fun setHidden(value: Float) {
        // Skips relaunching while already heading to this target, so repeated scroll events don't
        // restart the 220 ms animation.
        if (hidden.targetValue == value) return
        scope.launch { hidden.animateTo(value, tween(220, easing = CubicBezierEasing(0.4f, 0f, 0.2f, 1f))) }
    }

    /** Show the header right now. */
    fun show() {
        travelled = 0f
        setHidden(0f)
    }

    val connection: NestedScrollConnection = object : NestedScrollConnection {
        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
            // Negated so scrolling toward later content counts as positive travel toward hiding.
            val dy = -consumed.y
            if (dy == 0f) return Offset.Zero
            // The same sign extends the run, and a flip restarts it at dy. For example, travelled
            // 30 and dy -4 gives -4.
            travelled = if ((dy > 0f) == (travelled > 0f)) travelled + dy else dy
            if (travelled >= hideAfterPx) setHidden(1f)
            else if (travelled <= -revealAfterPx) setHidden(0f)
            // Consumes nothing, so the scroll is only observed.
            return Offset.Zero
        }
    }

    companion object {
        val HideAfter = 80.dp
        val RevealAfter = 6.dp
    }
}
