package net.midevio.sessions.core

/**
 * A render line in a technical block. Plain text lines carry styled
 * [Span]s; tables carry a [TermTable].
 */
sealed interface TermLine {

    /** A plain text line. [spans] are the styled spans; [color] and
     *  [rowBackground] are optional colours for the line. */
    data class Text(
        val spans: List<Span>,
        val color: Long? = null,
        val rowBackground: Long? = null,
    ) : TermLine

    /**
     * A heading line of styled spans; [level] is stored without any range check.
     */
    data class Heading(
        val level: Int,
        val spans: List<Span>,
        val underline: Boolean,
    ) : TermLine
    /**
     * Carries no data, so one shared object stands for every rule line.
     */
    data object Rule : TermLine
    data class Table(val table: TermTable) : TermLine

    /** A language-tagged code block. */
    data class CodeFence(val lang: String, val lines: List<String>) : TermLine
}
