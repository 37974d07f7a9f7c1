package net.midevio.sessions.app.ui

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Split [text] into (literal, isUrl) pieces. The matched URL keeps its original text so the
 * opened link is unchanged. Sentence punctuation is trimmed off the tail, balancing
 * parentheses so `(...)` URLs keep their closing paren.
 */
@StabilityInferred(parameters = 0)
internal object Linkify {
    private val URL = Regex("https?://[^\\s<>\"']+")
    private const val TRAIL = ".,;:!?)]}"

    fun split(text: String): List<Pair<String, Boolean>> {
        val out = ArrayList<Pair<String, Boolean>>()
        var at = 0
        for (m in URL.findAll(text)) {
            var url = m.value
            while (url.isNotEmpty() && url.last() in TRAIL) {
                if (url.last() == ')' && url.count { it == ')' } <= url.count { it == '(' }) break
                url = url.dropLast(1)
            }
            // Skips a match that is only the scheme. Its text stays in the next literal piece
            // because at is not advanced.
            if (url.length <= "https://".length) continue
            if (m.range.first > at) out += text.substring(at, m.range.first) to false
            out += url to true
            // Trimmed tail characters become the start of the next literal piece.
            at = m.range.first + url.length
        }
        if (at < text.length) out += text.substring(at) to false
        return out
    }
}
