package net.midevio.sessions.app

/** The open pane set in left-to-right screen order. Empty = no set; the set is active
 *  from two panes on. [cursor] is the keyboard anchor (where the next arrow walk
 *  anchors). Pure data + codec — the rules live in [PaneRules]. */
data class PaneSelection(
    val slots: List<PaneSlot> = emptyList(),
    val cursor: String? = null,
) {
    val active: Boolean get() = slots.size >= 2
    fun has(session: String): Boolean = slots.any { it.session == session }
    fun terminal(session: String): Boolean? = slots.firstOrNull { it.session == session }?.terminal

    /** Wire form: `session:t` / `session:c` pairs, comma-joined; empty unless active. */
    fun encode(): String =
        if (!active) "" else slots.joinToString(",") { "${it.session}:${if (it.terminal) "t" else "c"}" }

    companion object {
        /** Tolerant read-back: malformed entries are skipped, and fewer than two panes
         *  is the empty set. */
        fun decode(raw: String?): PaneSelection {
            if (raw.isNullOrBlank()) return PaneSelection()
            val slots = raw.split(",").mapNotNull { element ->
                val p = element.split(":")
                // An entry with more or fewer than one colon is skipped; any flag but "t" reads as
                // chat.
                if (p.size == 2 && p[0].isNotBlank()) PaneSlot(p[0], p[1] == "t") else null
            }.take(PaneRules.MAX)
            // The cursor lands on the last pane because the encoded form does not carry it.
            return if (slots.size >= 2) PaneSelection(slots, slots.last().session) else PaneSelection()
        }
    }
}
