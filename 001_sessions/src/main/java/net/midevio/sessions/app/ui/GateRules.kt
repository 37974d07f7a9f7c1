package net.midevio.sessions.app.ui

import androidx.compose.ui.graphics.Color
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.core.Gate
import net.midevio.sessions.core.GateAnswerResult
import net.midevio.sessions.core.QuestionOption

object GateRules {
    /**
     * This order sets the property order in grouped.
     */
    private val known = listOf("SEQ1", "Villiers", "BoldThings", "Randalls", "Mosaic", "Balfour", "Bodyworks West")

    fun grouped(gates: List<Gate>): List<Pair<String, List<Gate>>> {
        return gates.groupBy { it.label }
            // Urgent first, then oldest waiting first within each property.
            .map { (label, g) -> label to g.sortedWith(compareByDescending<Gate> { it.urgent }.thenBy { it.raised_ms }) }
            .sortedWith(compareBy<Pair<String, List<Gate>>> { order(it.first) }.thenBy { it.first.lowercase() })
    }

    // Previews found in the gate's body, minus those already found in the
    // question and its options.
    internal fun previewTargets(g: Gate): List<PreviewTarget> {
        // Option reasons are scanned with the question, so a URL in any of them is dropped from
        // the body previews.
        val inlined = PreviewLinks.of(
            g.question,
            g.options.map { QuestionOption(it.label, it.reason) }
        ).targets.map { it.url }.toSet()
        val body = (listOf(g.what_happened, g.details) + g.facts.map { "${it.label}: ${it.value}" })
            .joinToString("\n")
        return PreviewLinks.of(body, emptyList()).targets.filter { it.url !in inlined }
    }

    /**
     * Labels not in known share index known.size, so they sort after every known property and then
     * alphabetically, ignoring case.
     */
    private fun order(label: String) = known.indexOf(label).let { i -> if (i < 0) known.size else i }

    // How long a gate has been waiting. Empty when unknown (raised_ms <= 0).
    fun waited(raisedMs: Long, now: Long): String {
        if (raisedMs <= 0L) return ""
        // A raised_ms later than now would give negative minutes; clamping shows "waiting now"
        // instead.
        val mins = ((now - raisedMs) / 60000).coerceAtLeast(0)
        return when {
            mins < 1 -> "waiting now"
            mins < 60 -> "waiting ${mins}m"
            // Hours below 48h, whole days from there on.
            mins < 2880 -> "waiting ${mins / 60}h"
            else -> "waiting ${mins / 1440}d"
        }
    }

    // Due line counted in whole days, overdue days rounded up. Null for
    // undated gates.
    fun due(g: Gate, now: Long): String? {
        val dueMs = g.due_ms ?: return null
        // due_label wins over due_date; with both missing the text after the date marker is empty.
        val dueText = (if (g.due_label.isNotBlank()) g.due_label else g.due_date.orEmpty()).uppercase()
        // Past due rounds away from zero, so 1 ms overdue gives -1 (OVERDUE 1 DAY); future time
        // rounds down, so 36 hours ahead gives 1.
        val day = (dueMs - now).let { if (it >= 0) it / 86_400_000L else -(((-it) + 86_400_000L - 1) / 86_400_000L) }
        return when {
            day < 0 -> "OVERDUE ${-day} DAY${if (day == -1L) "" else "S"} \u00b7 WAS DUE $dueText"
            day == 0L -> "DUE TODAY \u00b7 $dueText"
            else -> "DUE $dueText \u00b7 $day DAY${if (day == 1L) "" else "S"}"
        }
    }

    // Due within the next seven days, or already past due.
    fun dueSoon(g: Gate, now: Long): Boolean {
        val dueMs = g.due_ms ?: return false
        // A negative difference also counts, so any overdue gate is true here.
        return dueMs - now < 7L * 86_400_000
    }

    // Id of the picked option; null when nothing is picked, the label matches
    // no option, or the option's id is missing or blank.
    fun optionId(g: Gate, picked: String?): String? =
        picked?.let { l -> g.options.firstOrNull { it.label == l }?.id }?.ifBlank { null }

    // The confirmation shown after answering, based on the write result.
    fun answeredToast(label: String, dismiss: Boolean, r: GateAnswerResult): String = when {
        // Dismissal is checked first, so the write result is ignored for it.
        dismiss -> "Dismissed in $label"
        r.relaying -> "Recorded. $label hasn't confirmed yet; you'll get a push when it's sent"
        r.status == "COMPLETED" -> "Done in $label"
        else -> "Answer sent to $label"
    }

    /**
     * With several options flagged, the first in list order wins.
     */
    fun recommended(g: Gate): String? = g.options.firstOrNull { it.recommended }?.label

    // Once the gate has a session, the button offers to continue in it.
    fun talkLabel(g: Gate, opening: Boolean): String = when {
        opening -> "OPENING A SESSION\u2026"
        !g.session.isNullOrBlank() -> "CONTINUE IN ${g.session!!.uppercase()}"
        else -> "NOT SURE? TALK IT THROUGH"
    }

    fun badge(label: String): Pair<String, Color> = when (label) {
        "Villiers" -> "V" to Seq1.Blue500
        "BoldThings" -> "B" to Seq1.Amber400
        "Randalls" -> "R" to Seq1.Violet400
        "Mosaic" -> "M" to Seq1.Green400
        "Balfour" -> "Ba" to Seq1.Red400
        "Bodyworks West" -> "BW" to Seq1.Amber300
        "SEQ1" -> "S1" to Seq1.Teal
        // Other labels: up to two letters or digits as initials, neutral colour
        else -> (label.filter { it.isLetterOrDigit() }.take(2).uppercase().ifEmpty { "?" }) to Seq1.display(0.6f)
    }
}
