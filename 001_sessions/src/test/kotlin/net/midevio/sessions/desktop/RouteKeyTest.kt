/*
 * Feeds routeKey synthetic Compose key events and checks what reaches Shortcuts and UiZoom. A
 * collector copies every Shortcuts event into a channel while keys are sent: Ctrl+2, a repeated
 * Ctrl+=, Ctrl+0, a repeated Ctrl+D ended by releasing Ctrl, and repeated down arrows. Then the
 * six events are compared in order, with zoom checked directly. Shortcuts.consumed runs before and
 * after the test.
 */
package net.midevio.sessions.desktop

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.midevio.sessions.app.Shortcut
import net.midevio.sessions.app.Shortcuts
import net.midevio.sessions.app.ui.UiZoom

@OptIn(InternalComposeUiApi::class)
class RouteKeyTest {
    /**
     * Returns routeKey's result, which the test reads as whether the key was taken.
     */
    private fun key(down: Boolean, key: Key, ctrl: Boolean = false) =
        routeKey(KeyEvent(key, if (down) KeyEventType.KeyDown else KeyEventType.KeyUp, isCtrlPressed = ctrl))

    @Test fun `window keys reach Shortcuts - pane chord, one zoom per press, a held dictate ends with its modifier, arrows repeat`() = runBlocking {
        Shortcuts.consumed()
        UiZoom.reset()
        val got = Channel<Shortcut>(Channel.UNLIMITED)
        // Unconfined runs the collector at once until it suspends, so it is subscribed before the
        // first key; the unlimited channel means send never waits.
        val collector = launch(Dispatchers.Unconfined) { Shortcuts.events.collect { got.send(it) } }

        key(true, Key.CtrlLeft, ctrl = true)
        assertEquals(true, key(true, Key.Two, ctrl = true))
        key(false, Key.Two, ctrl = true)
        // ⌘= held: the auto-repeat is swallowed, not zoomed again
        assertEquals(listOf(true, true), List(2) { key(true, Key.Equals, ctrl = true) })
        key(false, Key.Equals, ctrl = true)
        // From the reset value 1f, two presses give a single step to 1.1f.
        assertEquals(1.1f, UiZoom.zoom.value)
        key(true, Key.Zero, ctrl = true)
        key(false, Key.Zero, ctrl = true)
        assertEquals(1f, UiZoom.zoom.value)
        // hold ⌘D: one start however long it repeats; letting go of ⌘ ends it
        repeat(3) { key(true, Key.D, ctrl = true) }
        key(false, Key.CtrlLeft)
        key(false, Key.D)
        repeat(2) { key(true, Key.DirectionDown) }
        key(false, Key.DirectionDown)
        // Emitted directly as a last marker: receiving it sixth shows no other event came between.
        Shortcuts.emit(Shortcut.ToMessages)

        val seen = withTimeout(5_000) { List(6) { got.receive() } }
        assertEquals(listOf(Shortcut.FocusPane(2), Shortcut.DictateHold(true), Shortcut.DictateHold(false),
            Shortcut.Down, Shortcut.Down, Shortcut.ToMessages), seen)
        collector.cancel()
        Shortcuts.consumed()
    }
}
