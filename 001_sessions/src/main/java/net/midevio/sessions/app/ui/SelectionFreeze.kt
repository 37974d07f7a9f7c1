package net.midevio.sessions.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.delay

/**
 * Holds a surface's live updates while the user may be selecting text in it: a mouse drag or a
 * touch long-press freezes it; a plain click or tap (which clears a selection) and [resume]
 * release it. A freeze left alone ends after two minutes ([onFrozenChanged]).
 */
@Stable
class SelectionFreeze {
    var frozen by mutableStateOf(false)
        private set

    fun resume() { frozen = false }

    fun mouseDrag() { frozen = true }

    fun touchLongPress() { frozen = true }

    fun mouseClick() { frozen = false }

    fun touchTap() { frozen = false }

    /** Run from an effect keyed on [frozen]: a freeze still on after 120 s is released. */
    suspend fun onFrozenChanged() {
        if (frozen) {
            delay(120_000L)
            resume()
        }
    }
}

/**
 * Reports the select gestures on a chat surface to [freeze], so its
 * text-selection extent can be locked while the user may be selecting:
 *  - touch: a contact held still for longPressTimeoutMillis reports
 *    [SelectionFreeze.touchLongPress]; a release with no motion and no
 *    long-press reports [SelectionFreeze.touchTap].
 *  - mouse: a drag beyond touch-slop reports [SelectionFreeze.mouseDrag];
 *    a release with no motion reports [SelectionFreeze.mouseClick].
 *
 * Observes the INITIAL pointer pass without consuming. Gestures that start
 * with a secondary-button press (the right-click context menu) are ignored.
 */
fun Modifier.selectionFreeze(freeze: SelectionFreeze): Modifier =
    pointerInput(freeze) {
        awaitEachGesture {
            val first = awaitPointerEvent(PointerEventPass.Initial)
            if (first.buttons.isSecondaryPressed) return@awaitEachGesture
            // A first event with nothing pressed, such as a mouse hover, starts no gesture; the
            // block returns and waits for the next one.
            val down = first.changes.firstOrNull { it.pressed } ?: return@awaitEachGesture
            val mouse = down.type == PointerType.Mouse
            val slop = viewConfiguration.touchSlop
            var moved = false
            var longPressed = false
            var last = down.uptimeMillis // time of the latest event seen for the tracked pointer
            while (true) {
                // Wait for the next event, but only as long as this gesture
                // can still end in a long-press: a still touch that outlives
                // longPressTimeoutMillis times out here. Once the contact has
                // moved, has long-pressed, or is a mouse, the wait is an hour.
                val wait = if (mouse || moved || longPressed) 3_600_000L
                    else (viewConfiguration.longPressTimeoutMillis - (last - down.uptimeMillis))
                        .coerceAtLeast(0L)
                val ev = withTimeoutOrNull(wait) {
                    awaitPointerEvent(PointerEventPass.Initial)
                }
                if (ev == null) {
                    // The touch outlived longPressTimeoutMillis still: report
                    // the long-press and stop the long-press timeout.
                    longPressed = true
                    // Setting longPressed switches the wait to an hour, so this fires at most once
                    // per gesture and rules out the later tap.
                    freeze.touchLongPress()
                    continue
                }
                // Only the first pressed pointer is followed; other pointers in the event are
                // ignored.
                val change = ev.changes.firstOrNull { it.id == down.id }
                if (change == null) break // the tracked pointer is gone: the gesture ends
                last = change.uptimeMillis
                // Distance is taken from the down position, not the previous event, so slow drift
                // adds up: with an 8 px slop, 3 px steps cross it on the third event.
                if (!moved && (change.position - down.position).getDistance() > slop) {
                    moved = true // a real drag, not contact jitter
                    // The moved latch means mouseDrag is reported at most once per gesture.
                    if (mouse) freeze.mouseDrag()
                }
                if (!change.pressed) break // released: the gesture ends
            }
            // No motion, no long-press: a plain tap or click.
            if (!moved && !longPressed) {
                if (mouse) freeze.mouseClick() else freeze.touchTap()
            }
        }
    }

/**
 * Marks [hold] as held while any pointer is pressed on the control, and
 * releases it on `up`. Observes the INITIAL pass without consuming, so the
 * control still receives its clicks.
 */
fun Modifier.pressHold(hold: PressHold): Modifier =
    pointerInput(hold) {
        awaitPointerEventScope {
            while (true) {
                val ev = awaitPointerEvent(PointerEventPass.Initial)
                // Runs on every event, moves included, so setHeld often repeats the same value.
                hold.held = ev.changes.any { it.pressed }
            }
        }
    }
