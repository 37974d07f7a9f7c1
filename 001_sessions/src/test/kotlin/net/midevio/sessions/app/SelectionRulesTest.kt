/*
 * Tests two timing rules in SelectionRules. Disappearance holds state: it times how long the
 * current selection has been missing and says when to pick another. Its clock restarts when the
 * selection comes back or a different one goes missing. adoptRemoteFocus and typingNow are pure
 * checks on times in ms.
 */
package net.midevio.sessions.app

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SelectionRulesTest {
    @Test fun `a missing selection is replaced only after it has been gone long enough, timed afresh each absence`() {
        // One instance serves the whole test, since each answer depends on the calls before it.
        val d = SelectionRules.Disappearance(goneAfterMs = 4000)
        // With no selection at all, a reselect happens at once.
        assertTrue(d.shouldReselect(null, present = false, now = 0))
        // The absence is first seen at 1000, so 4999 is 3999 ms in and 5000 is exactly 4000. The
        // limit is inclusive.
        assertEquals(listOf(false, false, true), listOf(1000L, 4999, 5000).map { d.shouldReselect("a", false, it) })
        // Seeing the selection present resets its clock.
        assertFalse(d.shouldReselect("a", present = true, now = 6000))
        // The new absence starts at 7000. By 9000 only 2000 ms have passed, and at 11000 it
        // reaches 4000, which gives true.
        assertEquals(listOf(false, false, true), listOf(7000L, 9000, 11000).map { d.shouldReselect("a", false, it) })
        // Another selection going missing starts its own clock.
        assertFalse(d.shouldReselect("b", present = false, now = 20000))
    }

    @Test fun `a remote focus is adopted only when the user is idle, not typing or dictating, and our own write has settled`() {
        // The current focus is "a" and 20_000 is passed as the time. Activity and write are
        // timestamps that default to 0, which is 20 s before it.
        fun adopt(focus: String? = "b", detail: Boolean = false, typing: Boolean = false, dictating: Boolean = false,
                  activity: Long = 0, write: Long = 0) =
            SelectionRules.adoptRemoteFocus(focus, "a", detail, typing, dictating, 20_000, activity, write)
        assertTrue(adopt())
        // A null or unchanged focus, the detail view, typing and dictating each block adoption. So
        // do activity at 15_001 and a write at 10_001, which are 4999 ms and 9999 ms before
        // 20_000.
        assertEquals(List(7) { false }, listOf(
            adopt(focus = null), adopt(focus = "a"), adopt(detail = true), adopt(typing = true), adopt(dictating = true),
            adopt(activity = 15_001), adopt(write = 10_001),
        ))
        // Typing lasts 5 s after a keystroke, 30 s while the field keeps focus.
        assertEquals(listOf(true, false, true, false), listOf(
            SelectionRules.typingNow(false, 4_999, 0), SelectionRules.typingNow(false, 5_000, 0),
            SelectionRules.typingNow(true, 29_999, 0), SelectionRules.typingNow(true, 30_000, 0),
        ))
    }
}
