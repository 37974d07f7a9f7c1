package net.midevio.sessions.app.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/** The extracted body of the hover-tracking coroutine. */
internal class HoverRevealTracker(
    val onHover: (Boolean) -> Unit,
) {
    suspend fun AwaitPointerEventScope.track() {
        // Hover tracking: runs on the Main pass and never consumes,
        // so clicks/drags underneath behave as if this weren't here.
        while (true) {
            // The loop ends only when the coroutine is cancelled.
            val e = awaitPointerEvent(PointerEventPass.Main)
            // Move, press and other types are ignored. Only crossing the boundary changes hover
            // state.
            when (e.type) {
                PointerEventType.Enter -> onHover(true)
                PointerEventType.Exit -> onHover(false)
            }
        }
    }
}
