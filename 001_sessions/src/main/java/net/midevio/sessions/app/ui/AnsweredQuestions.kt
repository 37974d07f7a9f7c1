package net.midevio.sessions.app.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Client-side answered markers for interactive Q&A cards, kept in memory for
 * the process lifetime. The map goes from question id to [Answered].
 */
internal object AnsweredQuestions {
    data class Answered(
        val id: String,
        val session: String,
        /** Answer summary; may be null. */
        val summary: String?,
        /** Unix seconds of the mark. */
        val at: Long,
        /** Structured answer lines as label/value pairs; empty when none. */
        val rows: List<Pair<String, String>> = emptyList(),
    )

    private val _items = MutableStateFlow<Map<String, Answered>>(emptyMap())
    val items: StateFlow<Map<String, Answered>> = _items

    fun mark(id: String, session: String, summary: String?, rows: List<Pair<String, String>> = emptyList()) {
        // A new map is assigned so the StateFlow emits. Re-marking an id replaces its entry.
        // Millisecond time is truncated to seconds, e.g. 1 700 000 000 999 ms gives 1 700 000 000.
        _items.value = _items.value + (id to
            Answered(id, session, summary, System.currentTimeMillis() / 1000, rows))
    }

    /** Submit-failure handler: 404 = the question was closed in the terminal,
     *  409 = answered on another device; other statuses leave the card as is. */
    fun markClosed(id: String, session: String, status: Int) = when (status) {
        // These marks carry no rows. Any status other than 404 or 409 records nothing, so the card
        // stays answerable.
        404 -> mark(id, session, "Question closed in the terminal")
        409 -> mark(id, session, "Answered on another device")
        else -> Unit
    }
}
