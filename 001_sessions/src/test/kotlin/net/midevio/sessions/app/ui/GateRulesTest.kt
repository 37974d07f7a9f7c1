/*
 * Tests GateRules, pure helpers that turn gate records into what the cards show: grouping and
 * order, waiting and due lines, and the labels and ids used when answering. Times are in ms,
 * measured against a fixed now of 100 days.
 */
package net.midevio.sessions.app.ui

import kotlin.test.Test
import kotlin.test.assertEquals
import net.midevio.sessions.core.Gate
import net.midevio.sessions.core.GateAnswerResult
import net.midevio.sessions.core.GateOption

class GateRulesTest {
    private val day = 86_400_000L
    private val now = 100 * day

    @Test fun `gates group by property in the known order, unknown ones after by name, urgent then oldest first`() {
        val gates = listOf(
            Gate("1", "r", "Randalls", raised_ms = 10), Gate("2", "zeta", raised_ms = 1), Gate("3", "v", "Villiers"),
            Gate("4", "Alpha"), Gate("5", "r", "Randalls", urgent = true, raised_ms = 30), Gate("6", "r", "Randalls", raised_ms = 5),
        )
        // Villiers comes before Randalls in the known order, and the unknown Alpha and zeta follow
        // by name. Within Randalls, the urgent 5 leads, then 6 raised at 5 before 1 raised at 10.
        assertEquals(listOf("Villiers" to listOf("3"), "Randalls" to listOf("5", "6", "1"), "Alpha" to listOf("4"), "zeta" to listOf("2")),
            GateRules.grouped(gates).map { (label, g) -> label to g.map { it.id } })
    }

    @Test fun `waiting and due lines round as the cards read them`() {
        // A zero time gives an empty line and a future one reads "waiting now". 47 hours still
        // reads in hours, and two days reads in days.
        assertEquals(listOf("", "waiting now", "waiting 59m", "waiting 47h", "waiting 2d"),
            listOf(0L, now + 5000, now - 59 * 60_000, now - 47 * 3_600_000, now - 2 * day).map { GateRules.waited(it, now) })
        fun due(ms: Long?, label: String = "FRI") = Gate("g", due_ms = ms, due_label = label, due_date = "2026-01-02")
        // Overdue counts round up: 1 ms late reads 1 DAY and a day plus 1 ms reads 2 DAYS. Ahead,
        // 36 hours reads 1 DAY. With an empty label, the date is shown instead.
        assertEquals(listOf(null, "OVERDUE 1 DAY \u00b7 WAS DUE FRI", "OVERDUE 2 DAYS \u00b7 WAS DUE FRI", "DUE TODAY \u00b7 2026-01-02",
            "DUE FRI \u00b7 1 DAY", "DUE FRI \u00b7 3 DAYS"),
            listOf(due(null), due(now - 1), due(now - day - 1), due(now + 1, ""), due(now + 36 * 3_600_000), due(now + 3 * day))
                .map { GateRules.due(it, now) })
        // A day overdue and six days ahead count as soon, seven days ahead does not, and no due
        // time never does.
        assertEquals(listOf(false, true, true, false), listOf(due(null), due(now - day), due(now + 6 * day), due(now + 7 * day))
            .map { GateRules.dueSoon(it, now) })
    }

    @Test fun `answer helpers pick the option id, the toast, the talk label and the badge`() {
        val g = Gate("g", options = listOf(GateOption("Yes", id = "y"), GateOption("No", recommended = true), GateOption("Later", recommended = true, id = "l")))
        // An id comes back only for an option that has one; an unknown label or null gives null.
        assertEquals(listOf("y", null, null, null), listOf("Yes", "No", "Maybe", null).map { GateRules.optionId(g, it) })
        // The first recommended option wins, even though it has no id.
        assertEquals("No", GateRules.recommended(g))
        // Dismissing gives "Dismissed", COMPLETED gives "Done", queued gives "Answer sent", and
        // any other status gives the not-confirmed line.
        assertEquals(listOf("Dismissed in V", "Recorded. V hasn't confirmed yet; you'll get a push when it's sent", "Done in V", "Answer sent to V"),
            listOf(true to "COMPLETED", false to "relaying", false to "COMPLETED", false to "queued")
                .map { (dismiss, status) -> GateRules.answeredToast("V", dismiss, GateAnswerResult(true, status)) })
        // A true second argument gives the opening line. A blank session falls back to the
        // talk-it-through label.
        assertEquals(listOf("OPENING A SESSION\u2026", "CONTINUE IN CLAUDE3", "NOT SURE? TALK IT THROUGH"),
            listOf(GateRules.talkLabel(g.copy(session = "claude3"), true), GateRules.talkLabel(g.copy(session = "claude3"), false),
                GateRules.talkLabel(g.copy(session = " "), false)))
        // The first value of each pair is the badge text: "Bodyworks West" gives BW, "SEQ1" gives
        // S1, "n-w x" gives NW, and "--" gives "?".
        assertEquals(listOf("BW", "S1", "NW", "?"), listOf("Bodyworks West", "SEQ1", "n-w x", "--").map { GateRules.badge(it).first })
    }
}
