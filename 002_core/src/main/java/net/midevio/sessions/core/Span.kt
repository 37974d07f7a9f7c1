package net.midevio.sessions.core

// -----------------------------------------------------------------------------
// Styled spans.
// -----------------------------------------------------------------------------
data class Span(val text: String, val style: SpanStyleSpec = SpanStyleSpec())
