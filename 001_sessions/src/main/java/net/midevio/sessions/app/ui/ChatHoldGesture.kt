package net.midevio.sessions.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import net.midevio.kit.ui.Haptics
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.SessionEntry

/**
 * Chat cell gesture. While the finger is still down after 500 ms without
 * moving past the 10 dp slop, it buzzes and opens the terminal via
 * [SessionsViewModel.openTerminal]. A release that neither held that long
 * nor moved past the slop opens the chat via [SessionsViewModel.openChat].
 */
internal suspend fun AwaitPointerEventScope.chatHoldGesture(vm: SessionsViewModel, s: SessionEntry) {
    val down = awaitFirstDown()
    val start = down.position
    // Slop in pixels: at density 3, 10 dp becomes 30 px.
    val slop = 10 * density
    val threshold = 500L
    val tick = 16L
    val t0 = System.currentTimeMillis()
    var fired = false
    var moved = false
    while (true) {
        // The 16 ms timeout lets the hold check run while a still finger sends no events.
        val event = withTimeoutOrNull(tick) { awaitPointerEvent() }
        // Once moved, the hold never fires, even if the finger comes back.
        if (!fired && System.currentTimeMillis() - t0 >= threshold && !moved) {
            // Held long enough without wandering: open the terminal once.
            fired = true
            Haptics.medium()
            vm.openTerminal(s.name)
        }
        if (event == null) continue // timed out: keep polling the hold
        // An event with no changes ends the gesture without opening anything.
        val change = event.changes.firstOrNull() ?: break
        if ((change.position - start).getDistance() > slop) moved = true
        if (!change.pressed) {
            change.consume()
            if (!fired && !moved) vm.openChat(s.name)
            break
        }
    }
}
