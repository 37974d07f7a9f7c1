package net.midevio.sessions.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Colour palette for the composer text area.
 */
class InputPalette(
    /** User-typed text. */
    val text: Color,
    /** Caret colour. */
    val cursor: Color,
    /** Hairline colour. */
    val line: Color,
    /** Placeholder text. */
    val placeholder: Color,
    /** Mic accent. */
    val mic: Color,
)
