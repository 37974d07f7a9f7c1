package net.midevio.sessions.core

/**
 * A table for the terminal: header cells and row cells as plain text, plus the styled spans
 * for each header cell and each row cell.
 */
data class TermTable(
    val header: List<String>,
    val rows: List<List<String>>,
    val headerSpans: List<List<Span>>,
    val rowSpans: List<List<List<Span>>>,
)
