package net.midevio.sessions.core

/**
 * The style of one [Span]: ARGB [color] and [background] (null = inherit), and the text
 * flags. [code] marks inline code, drawn in the mono face on the code background.
 */
data class SpanStyleSpec(
    val color: Long? = null,
    val background: Long? = null,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val code: Boolean = false,
    val underline: Boolean = false,
)
