package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import net.midevio.kit.ui.GridTable
import net.midevio.kit.ui.mono
import net.midevio.sessions.core.Span
import net.midevio.sessions.core.TermTable
import net.midevio.sessions.core.TerminalPalette

private val palette = TerminalPalette.dark

// Two type scales: the terminal grid and prose.
private val TermGrid: TextStyle = TextStyle(fontFamily = mono)
private val Prose13: TextStyle = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)

// ─── spans → AnnotatedString ──────────────────────────────────────────────────
// Inline markdown is already a list of styled spans; this just maps each
// span's style onto a SpanStyle — no parsing here.

@Composable
private fun TableView(t: TermTable, prose: Boolean) {
    // Prose tables sit half a step below Prose13 (13sp/18sp becomes 12.5sp/17sp).
    val base = if (prose) Prose13.copy(fontSize = 12.5.sp, lineHeight = 17.sp)
               else TermGrid.copy(fontSize = 10.5.sp)
    // The header style is the body style with only color and weight changed, so both keep the same
    // size.
    GridTable(
        headers = t.headerSpans.map { spans(it) },
        rows = t.rowSpans.map { r -> r.map { spans(it) } },
        bodyStyle = base,
        headerStyle = base.copy(color = c(palette.headerColor), fontWeight = FontWeight.Bold),
        borderColor = c(palette.tableBorder),
        headerBg = c(palette.tableHdrBg),
        modifier = Modifier.padding(top = 2.dp, bottom = 8.dp),
        horizontalPadding = 10.dp,
        verticalPadding = 5.dp,
    )
}

/**
 * Unset bold, italic and underline map to null, so the surrounding style decides them; an empty
 * list gives an empty string.
 */
fun spans(list: List<Span>): AnnotatedString = buildAnnotatedString {
    for (s in list) {
        val st = s.style
        // A span without its own color gets Unspecified, so it inherits the color of the enclosing
        // text style.
        val fg = st.color?.let(::c) ?: Color.Unspecified
        // A run's explicit background wins; inline `code` spans fall back to
        // the theme's codeBg.
        val bg = st.background?.let(::c)
            ?: if (st.code) c(palette.codeBg) else Color.Unspecified
        // This local name shadows the imported `mono` font family inside the loop, which is why
        // the SpanStyle below names net.midevio.kit.ui.mono in full.
        val mono = st.code
        withStyle(
            SpanStyle(
                color = fg,
                fontWeight = if (st.bold) FontWeight.Bold else null,
                fontStyle = if (st.italic) FontStyle.Italic else null,
                fontFamily = if (mono) net.midevio.kit.ui.mono else null,
                background = bg,
                textDecoration = if (st.underline) androidx.compose.ui.text.style.TextDecoration.Underline else null,
            )
        ) { append(s.text) }
    }
}
