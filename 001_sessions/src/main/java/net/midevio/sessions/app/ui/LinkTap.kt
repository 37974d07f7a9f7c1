package net.midevio.sessions.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.Stable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.UriHandler

/**
 * Tap-to-open links that never open while a text selection is being made. [observe] tracks
 * each gesture and [handler] opens a link only when the current gesture is not a selection.
 */
@Stable
class LinkTap(
    private val open: (String) -> Unit,
) {
    /**
     * Set on each new press and left set after release, so a link opened as the pointer lifts
     * still sees the finished gesture's state.
     */
    private var selecting = false

    /** Opens [uri] through [open] unless the current gesture has become a selection. */
    val handler =
        object : UriHandler {
            override fun openUri(uri: String) {
                if (!selecting) open(uri)
            }
        }

    /**
     * Marks the current gesture as a selection once the pointer moves past the touch slop or,
     * for touch, stays down past the long-press timeout. Events are observed on the Initial
     * pass and never consumed, so text selection starts exactly as it does without it.
     */
    fun observe(): Modifier =
        Modifier.pointerInput(this) {
            awaitEachGesture {
                val first = awaitPointerEvent(PointerEventPass.Initial)
                // Events with no pressed pointer, such as mouse hover, do not start a gesture.
                val down = first.changes.firstOrNull { it.pressed } ?: return@awaitEachGesture
                selecting = false
                // Only non-mouse pointers use the long-press timeout. A mouse becomes a selection
                // only by dragging.
                val touch = down.type != PointerType.Mouse
                var ev: PointerEvent? = null
                // The loop alternates between waiting for one event (timedOut true) and handling
                // it. A null ev after a wait means the wait timed out.
                var timedOut = true
                while (true) {
                    if (timedOut) {
                        // Once selecting, or for a mouse, the one-hour wait just means waiting
                        // until the next event.
                        ev = withTimeoutOrNull(
                            if (touch && !selecting) viewConfiguration.longPressTimeoutMillis else 3_600_000L,
                        ) { awaitPointerEvent(PointerEventPass.Initial) }
                        timedOut = false
                    } else {
                        val cur = ev
                        if (cur == null) {
                            // No event before the timeout: treat the press as a selection
                            // and keep waiting for the pointer to come up.
                            selecting = true
                            timedOut = true
                            continue
                        }
                        // Stop if the pressed pointer is no longer reported.
                        val change = cur.changes.firstOrNull { it.id == down.id } ?: break
                        if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                            selecting = true
                        }
                        if (!change.pressed) break
                        ev = null
                        timedOut = true
                    }
                }
            }
        }
}
