/*
 * Renders a fenced code block for a terminal-style view: an optional uppercased language caption,
 * then a tinted panel with a thin left stripe whose text scrolls sideways instead of wrapping.
 * Each inner span list becomes one line of a single monospace annotated string.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import net.midevio.sessions.core.Span
import net.midevio.sessions.core.TerminalPalette

/**
 * Colours below are read only from the dark palette.
 */
private val P = TerminalPalette.dark

private val TermGrid = TextStyle(fontFamily = FontFamily.Monospace)

// Optional language label above a bordered, horizontally scrolling block of highlighted lines.
@Composable
private fun CodeFence(lang: String, lines: List<List<Span>>) {
    Column(Modifier.padding(top = 2.dp, bottom = 8.dp)) {
        // An empty lang drops the caption and its bottom padding.
        if (lang.isNotEmpty()) Text(
            lang.uppercase(),
            modifier = Modifier.padding(bottom = 3.dp),
            style = TermGrid.copy(color = c(P.codeLang), fontSize = 9.sp, letterSpacing = 0.1.em),
        )
        // IntrinsicSize.Min gives the row a bounded height equal to its content, which lets the
        // stripe's fillMaxHeight match the text; only the right corners are rounded, so the left
        // edge meets the stripe square.
        Row(
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .background(c(P.codeFenceBg), RoundedCornerShape(0.dp, 4.dp, 4.dp, 0.dp)),
        ) {
            Box(Modifier.width(2.dp).fillMaxHeight().background(c(P.codeFenceBorder)))
            // The remembered scroll state keeps the horizontal offset across recompositions.
            Box(Modifier.horizontalScroll(rememberScrollState())) {
                Text(
                    buildAnnotatedString {
                        // A newline goes before every line but the first, so three lines give two
                        // separators and no trailing blank line; an empty list gives empty text.
                        lines.forEachIndexed { i, l -> if (i > 0) append('\n'); append(spans(l)) }
                    },
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    style = TermGrid,
                )
            }
        }
    }
}
