package net.midevio.sessions.app.ui

import androidx.compose.ui.graphics.Color

/** One character cell: its glyph, foreground colour and optional background colour. */
internal class BlockCell(val ch: Char, val fg: Color, val bg: Color?)
