package net.midevio.sessions.app.ui

import net.midevio.sessions.core.ChatMessage

/**
 * Timeline order for the conversation items by creation time. Items that are
 * neither messages nor answered cards sort as 0 = oldest.
 */
internal class ChatTimeComparator : Comparator<Any> {
    override fun compare(
        a: Any,
        b: Any,
    ): Int = compareValues(timeOf(a), timeOf(b))

    /**
     * Equal times compare as 0, so a stable sort keeps their input order.
     */
    private fun timeOf(o: Any): Long =
        when (o) {
            is ChatMessage -> o.created_at
            is AnsweredQuestions.Answered -> o.at
            else -> 0L
        }
}
