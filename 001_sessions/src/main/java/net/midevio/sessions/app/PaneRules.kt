package net.midevio.sessions.app

import net.midevio.sessions.core.SessionRules

/**
 * Pure rules for the multi-pane work area, compose-free. A step either changes the
 * selection or declines it for a stated reason; declines are the caller's to announce.
 */
object PaneRules {

    /**
     * Cap on panes: add declines with FULL beyond it, and decode keeps at most this many.
     */
    const val MAX = 3

    /** Width in dp of the list rail that sits beside the panes. */
    fun listWidthDp(windowDp: Float): Float = (windowDp * 0.26f).coerceIn(320f, 440f)

    /** Minimum pane widths in dp for the chat and terminal faces. */
    const val CHAT_MIN_DP = 340f
    /**
     * Example: a 1600 dp window gives a 416 dp rail, leaving 1184; terminal+chat+chat needs 1140
     * and fits, two terminals and a chat need 1260 and do not.
     */
    const val TERMINAL_MIN_DP = 460f

    /** Whether [slots] fit beside the list rail in a [windowDp]-wide window. */
    fun fits(slots: List<PaneSlot>, windowDp: Float): Boolean =
        slots.sumOf { (if (it.terminal) TERMINAL_MIN_DP else CHAT_MIN_DP).toDouble() } <=
            windowDp - listWidthDp(windowDp)

    /**
     * Sessions missing from order sort after all listed ones, and the stable sort keeps their
     * relative order.
     */
    private fun sorted(slots: List<PaneSlot>, order: List<String>): List<PaneSlot> =
        slots.sortedBy { s -> order.indexOf(s.session).takeIf { it >= 0 } ?: Int.MAX_VALUE }

    /**
     * Only Claude_N sessions can show chat; every other session is always terminal.
     */
    private fun slotFor(session: String, terminal: Boolean): PaneSlot =
        PaneSlot(session, terminal || !SessionRules.isClaudeN(session))

    private fun add(
        sel: PaneSelection,
        slot: PaneSlot,
        order: List<String>,
        windowDp: Float,
    ): PaneStep {
        val next = sorted(sel.slots + slot, order)
        return when {
            // FULL is checked before room, so a fourth pane reports FULL even when it would also
            // lack room.
            next.size > MAX -> PaneStep(sel, refused = Refusal.FULL)
            !fits(next, windowDp) -> PaneStep(sel, refused = Refusal.NO_ROOM)
            else -> PaneStep(PaneSelection(next, cursor = slot.session), focus = slot.session)
        }
    }

    /** The selection a gesture extends: with no set yet, the open session becomes the
     *  implicit single pane so it is kept in the set. */
    private fun base(sel: PaneSelection, focused: String?, focusedTerminal: Boolean): PaneSelection =
        if (sel.slots.isEmpty() && focused != null) {
            PaneSelection(listOf(PaneSlot(focused, focusedTerminal)), cursor = focused)
        } else sel

    /** Extends the pane set one row ([delta]) from the cursor row in [order] and moves
     *  focus to the new row. A row already in the set instead drops the cursor's pane and
     *  becomes the new cursor. An off-tree anchor or an end of the list declines quietly. */
    fun extend(
        sel: PaneSelection,
        order: List<String>,
        focused: String?,
        focusedTerminal: Boolean,
        delta: Int,
        terminal: Boolean,
        windowDp: Float,
    ): PaneStep {
        val b = base(sel, focused, focusedTerminal)
        // With neither a cursor nor a focused session there is nothing to walk from, so the step
        // declines.
        val cursor = b.cursor ?: focused ?: return PaneStep(sel)
        val anchor = order.indexOf(cursor)
        // An anchor not in order maps to index -1, and walking past either end also yields null;
        // both decline.
        val target = order.getOrNull(if (anchor < 0) -1 else anchor + delta) ?: return PaneStep(sel)
        return if (b.has(target)) {
            val next = b.slots.filterNot { it.session == cursor }
            // Dropping the cursor's pane must leave at least one pane, else the step declines.
            if (next.isEmpty()) PaneStep(sel) else PaneStep(PaneSelection(next, target), focus = target)
        } else {
            add(b, slotFor(target, terminal), order, windowDp)
        }
    }

    /** Toggles [session] in or out of the set. Removal keeps focus on [focused] if it
     *  survives, else on the first remaining pane; removing the only pane is a no-op.
     *  Adding runs the budget rules, and a new pane takes [terminal]. */
    fun toggle(
        sel: PaneSelection,
        order: List<String>,
        focused: String?,
        focusedTerminal: Boolean,
        session: String,
        windowDp: Float,
        terminal: Boolean = false,
    ): PaneStep {
        val b = base(sel, focused, focusedTerminal)
        if (b.has(session)) {
            val next = b.slots.filterNot { it.session == session }
            if (next.isEmpty()) return PaneStep(sel)
            // Focus stays on focused only when it survives and is not the removed session.
            val keep = if (focused != null && focused != session && next.any { it.session == focused })
                focused else next.first().session
            return PaneStep(PaneSelection(next, cursor = keep), focus = keep)
        }
        return add(b, slotFor(session, terminal), order, windowDp)
    }

    /** Drop panes whose sessions no longer exist. Two or more survivors stay a set, keeping
     *  the cursor if it survived, else the last pane; fewer is the empty set. */
    fun prune(sel: PaneSelection, present: Set<String>): PaneSelection {
        // Returns the same instance when nothing is gone.
        if (sel.slots.all { it.session in present }) return sel
        val slots = sel.slots.filter { it.session in present }
        return when {
            slots.size >= 2 -> PaneSelection(slots, slots.firstOrNull { it.session == sel.cursor }?.session
                ?: slots.last().session)
            else -> PaneSelection()
        }
    }

    /** Sets the face of the Claude_N pane for [session]; every other slot stays as it is. */
    fun withMode(sel: PaneSelection, session: String, terminal: Boolean): PaneSelection =
        sel.copy(slots = sel.slots.map {
            if (it.session == session && SessionRules.isClaudeN(session)) it.copy(terminal = terminal) else it
        })
}
