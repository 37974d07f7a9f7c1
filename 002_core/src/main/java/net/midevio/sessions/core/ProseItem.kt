package net.midevio.sessions.core

/** Block-level prose structure. */
sealed interface ProseItem {
    /**
     * A single run of spans, in contrast to [Pre], which keeps one span list per line.
     */
    data class Paragraph(val spans: List<Span>) : ProseItem
    /** [depths] holds one depth per item (0 = top); empty = flat. */
    data class ListBlock(
        val ordered: Boolean,
        val items: List<List<Span>>,
        val depths: List<Int> = emptyList(),
    ) : ProseItem

    /** A table block. */
    data class Table(val table: TermTable) : ProseItem
    /**
     * Each inner list holds the spans of one line.
     */
    data class Pre(val lines: List<List<Span>>) : ProseItem
    data class Quote(val spans: List<Span>) : ProseItem
    data class Heading(val level: Int, val spans: List<Span>) : ProseItem
    /**
     * A data object, so every rule is the same instance and all rules compare equal.
     */
    data object Rule : ProseItem
    data class CodeFence(val lang: String, val lines: List<String>) : ProseItem
}
