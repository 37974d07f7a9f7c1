/*
 * Tests Shortcuts.fromKey, the key handler that feeds the root screen. It returns whether a key
 * was used and may emit one Shortcut into the events flow, and it also changes shared state such
 * as help visibility and UI zoom. The key helper reads the last replayed event and then calls
 * consumed(), so each press is judged on its own. reset clears the selected session and the zoom
 * after each test, because both are shared objects.
 */
package net.midevio.sessions.app

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import net.midevio.sessions.app.ui.UiZoom

class ShortcutsTest {
    /** Presses [key] and returns whether it was used and the shortcut it emitted, as the root screen sees it. */
    private fun key(key: Key, down: Boolean = true, repeat: Int = 0, ctrl: Boolean = false, alt: Boolean = false,
                    shift: Boolean = false, inTextField: Boolean = false): Pair<Boolean, Shortcut?> {
        // meta is always false in these tests; only ctrl, alt and shift vary.
        val used = Shortcuts.fromKey(KeyInput(key, down, repeat, ctrl, alt, meta = false, shift = shift), inTextField)
        // consumed() runs after the event is read, so a press that emits nothing reads as null, as
        // the null results below expect.
        return (used to Shortcuts.events.replayCache.lastOrNull()).also { Shortcuts.consumed() }
    }

    @AfterTest fun reset() {
        Shortcuts.selected.value = null
        UiZoom.reset()
    }

    @Test fun `held dictation, zoom and help chords work anywhere, a repeat does not act twice`() {
        // Holding Ctrl+D starts dictation even inside a text field.
        assertEquals(true to Shortcut.DictateHold(true), key(Key.D, ctrl = true, inTextField = true))
        // A repeat of the held chord is used but emits nothing, so dictation does not start twice.
        assertEquals(true to null, key(Key.D, ctrl = true, repeat = 1))
        // Releasing D ends the hold even without ctrl.
        assertEquals(true to Shortcut.DictateHold(false), key(Key.D, down = false))
        // A second release, with no hold active, is not used.
        assertEquals(false to null, key(Key.D, down = false))

        key(Key.EQUALS, ctrl = true, inTextField = true)
        key(Key.EQUALS, ctrl = true, repeat = 1)
        // Two Ctrl+= presses, the second a repeat, end at 1.1, so the repeat added no second step.
        assertEquals(1.1f, UiZoom.zoom.value, 0.001f)

        key(Key.K, ctrl = true)
        assertEquals(true, Shortcuts.helpVisible.value)
        // Escape closes help even in a text field; it counts as used but emits nothing.
        assertEquals(true to null, key(Key.ESCAPE, inTextField = true))
        assertEquals(false, Shortcuts.helpVisible.value)
    }

    @Test fun `list keys act outside text fields only`() {
        // A selected session is what Enter opens as a chat.
        Shortcuts.selected.value = "claude3"
        assertEquals(true to Shortcut.OpenChat("claude3"), key(Key.ENTER))
        // Inside a text field, Enter is left to the field.
        assertEquals(false to null, key(Key.ENTER, inTextField = true))
        assertEquals(true to Shortcut.ExtendPanes(-1, true), key(Key.UP, ctrl = true, shift = true))
        // Arrow moves still act when repeated, unlike the chords above.
        assertEquals(true to Shortcut.Down, key(Key.DOWN, repeat = 3))
        assertEquals(true to Shortcut.CloseSelected, key(Key.X, ctrl = true))
        // Plain X is not used; closing needs Ctrl.
        assertEquals(false to null, key(Key.X))
        assertEquals(false to null, key(Key.UP, alt = true))
        // Alt+Up and Shift+Down are not taken, so they reach other handlers.
        assertEquals(false to null, key(Key.DOWN, shift = true))
        // Ctrl+2 focuses pane 2 even from inside a text field.
        assertEquals(true to Shortcut.FocusPane(2), key(Key.TWO, ctrl = true, inTextField = true))
    }
}
