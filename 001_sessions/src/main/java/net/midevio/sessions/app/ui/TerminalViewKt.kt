/*
 * Renders a terminal line as Compose text, choosing the layout by line kind: text, heading, rule,
 * table or code fence. Text lines that blockSegments splits into segments go to BlockGlyphLine.
 * Other text lines wrap with a hanging indent from hangingIndent, so wrapped rows line up under
 * the text after a leading bullet.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.core.Span
import net.midevio.sessions.core.TermLine
import net.midevio.sessions.core.TerminalPalette

private val palette = TerminalPalette.dark
private val TermGrid: TextStyle = Seq1.type.code.copy(fontSize = 11.sp, lineHeight = 14.sp)

@Composable
fun TermLineView(line: TermLine) {
    when (line) {
        is TermLine.Text -> {
            val base = line.color?.let { toColor(it) } ?: Seq1.termText
            // Keyed on spans and base color, so the segments are only recomputed when either
            // changes.
            val blocks = remember(line.spans, base) { blockSegments(line.spans, base) }
            val band = line.rowBackground?.let {
                Modifier.fillMaxWidth().background(toColor(it))
            } ?: Modifier
            // The early return keeps the plain-text path below from also being emitted for block
            // lines.
            if (blocks != null) { BlockGlyphLine(blocks, base, band); return }
            val indent = hangingIndent(line.spans)
            var style = TermGrid.copy(
                color = base,
                textIndent = if (indent > 0) TextIndent(restLine = (indent * 0.6f * TermGrid.fontSize.value).sp) else null,
            )
            Text(spans(line.spans), modifier = band, style = style)
        }
        is TermLine.Heading -> Column {
            // Level 1 is 12sp and level 2 is 11.5sp. Any other level falls back to the base 11sp.
            val size = when (line.level) { 1 -> 12.sp; 2 -> 11.5.sp; else -> 11.sp }
            Text(spans(line.spans), style = TermGrid.copy(color = toColor(palette.headerColor), fontSize = size, fontWeight = FontWeight.Bold))
            if (line.underline) {
                Box(Modifier.fillMaxWidth().height(1.dp).background(toColor(palette.headerBorder)))
            }
        }
        TermLine.Rule -> Box(Modifier.padding(vertical = 6.dp).fillMaxWidth().height(1.dp).background(toColor(palette.hrBorder)))
        is TermLine.Table -> TableView(line.table, prose = false)
        is TermLine.CodeFence -> CodeFence(line.lang, line.lines.map { listOf(Span(it)) })
    }
}

// Best-effort: if a text line starts with a common bullet/indent, hang the wrap under the text.
fun hangingIndent(list: List<Span>): Int {
    // Only the first span(s) up to just past 40 chars are needed to find the indent.
    val s = buildString {
        for (span in list) {
            append(span.text)
            // The span that crosses 40 characters is still appended whole, so s may run past 40.
            if (length > 40) break
        }
    }
    var i = 0
    // Leading spaces are skipped, then at most one listed marker and the spaces after it. For "  •
    // item", the result is 4.
    while (i < s.length && s[i] == ' ') i++
    if (i < s.length && "⎿●❯✻✶✢✳│•·*+-›▸⏺".contains(s[i])) { i++; while (i < s.length && s[i] == ' ') i++ }
    // A line that is only spaces or a marker gets 0, so an empty row gets no indent. Larger
    // results are capped at 24.
    return if (i >= s.length) 0 else i.coerceAtMost(24)
}
