/*
 * Tests PaneRules, which decides how the multi-pane view changes. It toggles a session in or out,
 * extends the selection along the session list, prunes sessions that have gone, and flips a pane
 * between chat and terminal. Each call takes the current PaneSelection, the session order, the
 * open session and its face, a target, and the window width in dp. It returns a PaneStep holding
 * the new selection, the pane to focus, and a refusal if there is one. The last test also checks
 * PaneSelection's string encoding and its tolerant decoding.
 */
package net.midevio.sessions.app

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class PaneRulesTest {
    /**
     * heal-x is the only name here without the claude prefix; the cases below treat it as the
     * non-Claude session.
     */
    private val order = listOf("claude1", "claude2", "heal-x", "claude4", "claude5")
    /**
     * Builds a selection of chat slots, with the cursor on the last one unless another is given.
     */
    private fun sel(vararg s: String, cursor: String = s.last()) = PaneSelection(s.map { PaneSlot(it, false) }, cursor)

    @Test fun `adding a pane keeps list order and declines when full or out of room`() {
        // The open session becomes the first pane; a non-Claude session always shows its terminal.
        val two = PaneRules.toggle(PaneSelection(), order, "claude2", false, "heal-x", 2000f)
        // Example: from an empty selection while viewing claude2 as chat, toggling heal-x gives
        // two panes, claude2 as chat and heal-x as a terminal. The cursor and the focus both go to
        // heal-x.
        assertEquals(PaneStep(PaneSelection(listOf(PaneSlot("claude2", false), PaneSlot("heal-x", true)), "heal-x"), "heal-x"), two)
        val three = PaneRules.toggle(two.sel, order, "heal-x", false, "claude1", 2000f)
        // claude1 is placed first even though it was added last, because the slots follow the list
        // order.
        assertEquals(listOf("claude1", "claude2", "heal-x"), three.sel.slots.map { it.session })
        // With three panes open, a fourth is refused as FULL even at 5000 dp.
        assertEquals(Refusal.FULL, PaneRules.toggle(three.sel, order, "claude1", false, "claude4", 5000f).refused)
        // 1200 dp leaves 880 beside the rail: a chat and a terminal (800) fit, two terminals (920) do not.
        assertEquals(null, PaneRules.toggle(sel("claude1"), order, "claude1", false, "claude2", 1200f, terminal = true).refused)
        // Here the open session claude1 already shows its terminal, and the added pane would be a
        // terminal too.
        val noRoom = PaneRules.toggle(PaneSelection(listOf(PaneSlot("claude1", true)), "claude1"), order, "claude1", true, "claude2", 1200f, terminal = true)
        // On NO_ROOM the selection comes back unchanged, with no focus.
        assertEquals(PaneStep(PaneSelection(listOf(PaneSlot("claude1", true)), "claude1"), refused = Refusal.NO_ROOM), noRoom)
    }

    @Test fun `removing a pane moves focus to a survivor, and the last pane stays`() {
        // Removing claude2, which is not the cursor, keeps the cursor on claude4 and focuses it.
        assertEquals(PaneStep(sel("claude1", "claude4", cursor = "claude4"), "claude4"),
            PaneRules.toggle(sel("claude1", "claude2", "claude4"), order, "claude4", false, "claude2", 2000f))
        // Removing claude1 moves the focus to the only survivor, claude2.
        assertEquals("claude2", PaneRules.toggle(sel("claude1", "claude2"), order, "claude1", false, "claude1", 2000f).focus)
        // Toggling the only pane off returns the same selection with no focus, so the last pane
        // stays.
        assertEquals(PaneStep(sel("claude1")), PaneRules.toggle(sel("claude1"), order, "claude1", false, "claude1", 2000f))
    }

    @Test fun `extending walks the list from the cursor, stepping back onto a pane narrows, the ends decline`() {
        // From an empty selection, with claude1 open, extending by +1 adds the next session in the
        // list.
        val down = PaneRules.extend(PaneSelection(), order, "claude1", false, 1, terminal = false, windowDp = 2000f)
        assertEquals(PaneStep(sel("claude1", "claude2"), "claude2"), down)
        // Stepping back by -1 lands on claude1, which is already selected, so claude2 is dropped
        // instead of a pane being added.
        assertEquals(PaneStep(sel("claude1"), "claude1"), PaneRules.extend(down.sel, order, "claude2", false, -1, false, 2000f))
        // claude5 is last in the list, so +1 declines: the selection is unchanged and there is no
        // focus.
        assertEquals(PaneStep(sel("claude5")), PaneRules.extend(sel("claude5"), order, "claude5", false, 1, false, 2000f))
        // A session missing from the list declines in the same way.
        assertEquals(PaneStep(sel("nope")), PaneRules.extend(sel("nope"), order, "nope", false, -1, false, 2000f))
    }

    @Test fun `gone sessions are pruned, a face flips only for Claude sessions, and the set survives encode and decode`() {
        val set = PaneSelection(listOf(PaneSlot("claude1", false), PaneSlot("heal-x", true), PaneSlot("claude4", false)), "heal-x")
        // When nothing is pruned, the very same instance comes back, not a copy.
        assertSame(set, PaneRules.prune(set, order.toSet()))
        // Dropping heal-x, the cursor, moves the cursor to claude4; the remaining slots keep their
        // order.
        assertEquals(sel("claude1", "claude4", cursor = "claude4"), PaneRules.prune(set, setOf("claude1", "claude4")))
        // A single survivor gives an empty selection, as decode also does for a one-entry string.
        assertEquals(PaneSelection(), PaneRules.prune(set, setOf("claude1")))
        // claude1 turns into a terminal. heal-x, asked to become a chat, stays a terminal because
        // it is not a Claude session.
        val flipped = PaneRules.withMode(PaneRules.withMode(set, "claude1", true), "heal-x", false)
        assertEquals(listOf(true, true, false), flipped.slots.map { it.terminal })
        // Each slot is written as session:t or session:c, joined by commas; the cursor is not
        // written.
        assertEquals("claude1:t,heal-x:t,claude4:c", flipped.encode())
        // Malformed entries are skipped. Decoding puts the cursor on the last slot, hence
        // copy(cursor = "claude4").
        assertEquals(flipped.copy(cursor = "claude4"), PaneSelection.decode(flipped.encode() + ",bad,x:y:z,more:c"))
        assertEquals(PaneSelection(), PaneSelection.decode("claude1:t"))
    }
}
