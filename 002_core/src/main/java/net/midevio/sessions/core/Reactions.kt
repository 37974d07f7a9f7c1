package net.midevio.sessions.core

/**
 * Reaction emoji and the pure logic around them: 👍 and 👎 are opposite takes,
 * 📌 pins, 👀 = received, ⏳ = working.
 */
object Reactions {
    const val UP = "👍"
    const val PIN = "📌"
    const val DOWN = "👎"
    const val RECEIVED = "👀"
    const val WORKING = "⏳"

    /** The emoji offered in the reaction picker. */
    val PICKER = listOf(UP, PIN, DOWN)

    private val TURN = Regex("""^(👍|👎) on: (.*)$""")

    /**
     * 📌 has no opposite, so the filter in toggled keeps everything for it.
     */
    fun opposite(emoji: String): String? = when (emoji) {
        UP -> DOWN; DOWN -> UP; else -> null
    }

    /** The user's full reaction set after tapping `tapped`: tapping a present
     *  emoji removes it; otherwise it is added and 👍/👎 evict each other,
     *  while 📌 coexists with both. */
    fun toggled(current: List<String>, tapped: String): List<String> =
        if (tapped in current) current - tapped
        else current.filter { it != opposite(tapped) } + tapped

    /**
     * Repeated emoji on one message collapse to one entry, in first-seen order.
     */
    fun grouped(list: List<ChatReaction>): Map<String, List<String>> =
        list.groupBy({ it.message_id }, { it.emoji }).mapValues { it.value.distinct() }

    /** (emoji, rest) from a first line of the form "👍 on: …" or "👎 on: …"; null otherwise. */
    fun turnLine(text: String): Pair<String, String>? {
        // Only the first line is matched; the rest may be anything.
        val m = TURN.matchEntire(text.lineSequence().firstOrNull() ?: return null) ?: return null
        return m.groupValues[1] to m.groupValues[2]
    }

    /** The lifecycle emoji a status entry renders (received 👀 → working ⏳), or null. */
    fun lifecycle(status: String?): String? = when (status) {
        "received" -> RECEIVED
        "working" -> WORKING
        else -> null
    }

    /** One-line excerpt of at most 160 chars: whitespace runs collapse to single
     *  spaces, and longer text is cut and ends with an ellipsis. */
    fun excerpt(text: String): String {
        val flat = text.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
        // The cut keeps 159 chars plus the ellipsis, so 200 chars become 160; trimEnd can make it
        // shorter.
        return if (flat.length <= 160) flat else flat.take(159).trimEnd() + "…"
    }
}
