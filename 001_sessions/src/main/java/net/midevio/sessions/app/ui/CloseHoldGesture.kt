package net.midevio.sessions.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import net.midevio.kit.ui.Haptics
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.SessionEntry

/**
 * Close cell gesture: hold-to-reset. After 300 ms of holding the cell shows
 * the resetting state; moving past the 10 dp slop cancels it. At 3 s it buzzes,
 * marks [holdFired] and calls [SessionsViewModel.closeReset]. After a fire,
 * [quietUntil] is set 800 ms ahead, both at the fire and again at release.
 */
internal suspend fun AwaitPointerEventScope.closeHoldGesture(
    vm: SessionsViewModel,
    s: SessionEntry,
    holdFired: MutableState<Boolean>,
    quietUntil: MutableState<Long>,
    resetting: MutableState<Boolean>,
) {
    val initial = PointerEventPass.Initial
    // Initial pass sees events before children; requireUnconsumed = false still accepts an already
    // consumed down.
    val down = awaitFirstDown(requireUnconsumed = false, pass = initial)
    val start = down.position
    val slop = 10 * density
    val breath = 3000L
    val resetDim = 300L
    val tick = 50L // polling interval; judgements use elapsed wall-clock time
    val t0 = System.currentTimeMillis()
    var moved = false
    while (true) {
        val event = withTimeoutOrNull(tick) { awaitPointerEvent(initial) }
        val held = System.currentTimeMillis() - t0
        // The fire check precedes the dim update, so at 3 s the dim is cleared, not set again.
        if (!moved && !holdFired.value && held >= breath) {
            // Full period held without wandering: fire the reset.
            holdFired.value = true
            quietUntil.value = System.currentTimeMillis() + 800L
            resetting.value = false
            Haptics.medium()
            vm.closeReset(s.name)
        } else if (!moved && !holdFired.value) {
            resetting.value = held >= resetDim
        }
        if (event == null) continue // timed out: keep polling the hold
        // An empty change list keeps polling rather than ending the gesture.
        val change = event.changes.firstOrNull() ?: continue
        // Moving cancels both dim and reset for the rest of this gesture.
        if ((change.position - start).getDistance() > slop) {
            moved = true
            resetting.value = false
        }
        if (!change.pressed) break
    }
    resetting.value = false
    // E.g. fire at 3 s, release at 3.5 s: quiet ends at 4.3 s, not 3.8 s.
    if (holdFired.value) {
        // Released after a fire: keep the cell quiet for 800 ms from now.
        quietUntil.value = System.currentTimeMillis() + 800L
    }
    // Cleared so the next gesture can fire again.
    holdFired.value = false
}
