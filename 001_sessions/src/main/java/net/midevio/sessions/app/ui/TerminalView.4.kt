/*
 * Turns one parsed prose block into Compose UI by branching on the ProseItem subtype; each branch
 * applies its own padding and styling. Most text derives from the shared Prose13 style through
 * copy() overrides. Lists number their items with a small per-level counter array that is rebuilt
 * on every recomposition. Code fences, preformatted blocks and tables are passed on to CodeFence
 * and TableView.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.core.ProseItem
import net.midevio.sessions.core.Span
import net.midevio.sessions.core.TerminalPalette

/**
 * Fixed to the dark variant; only heading and rule colors are taken from it, while body text
 * colors come from Seq1.
 */
private val palette = TerminalPalette.dark

/**
 * The base size and line height both scale by PROSE_SCALE, with line height at 1.55 times the font
 * size, so at a scale of 1 that is 13sp over 20.15sp.
 */
private val Prose13 = TextStyle(fontFamily = Sans, fontSize = (13 * PROSE_SCALE).sp, color = Seq1.termText, lineHeight = ((13 * 1.55f) * PROSE_SCALE).sp)

@Composable
fun ProseItemView(item: ProseItem) {
    when (item) {
        is ProseItem.Paragraph ->
            Text(spans(item.spans), Modifier.padding(bottom = 8.dp), style = Prose13.copy(lineHeight = 20.sp))
        is ProseItem.Heading ->
            Text(spans(item.spans), Modifier.padding(top = 10.dp, bottom = 4.dp),
                style = Prose13.copy(color = toColor(palette.headerColor), fontSize = (16 - item.level).sp, fontWeight = FontWeight.Bold))
        is ProseItem.Quote ->
            Row(Modifier.padding(bottom = 8.dp).height(IntrinsicSize.Min)) {
                // IntrinsicSize.Min on the Row bounds this bar's fillMaxHeight, so the bar spans
                // exactly the height of the quote text.
                Box(Modifier.width(2.dp).fillMaxHeight().background(Seq1.lilac.copy(alpha = 0.45f), RoundedCornerShape(1.dp)))
                Spacer(Modifier.width(10.dp))
                Text(spans(item.spans), style = Prose13.copy(fontStyle = FontStyle.Italic,
                    color = Seq1.termText.copy(alpha = 0.75f), lineHeight = 20.sp))
            }
        ProseItem.Rule ->
            Box(Modifier.padding(vertical = 8.dp).fillMaxWidth().height(1.dp).background(toColor(palette.hrBorder)))
        is ProseItem.ListBlock -> {
            // Stacked numbers per indent level: a level's counter increments with each
            // item and deeper counters reset when a shallower item intervenes.
            val counters = IntArray(4)
            Column(Modifier.padding(start = 4.dp, bottom = 8.dp)) {
                item.items.forEachIndexed { i, row ->
                    val depth = (item.depths.getOrNull(i) ?: 0).coerceIn(0, 3)
                    counters[depth]++
                    for (d in depth + 1 until counters.size) counters[d] = 0
                    // Only top-level items of ordered lists show numbers, so with depths 0, 1, 1,
                    // 0 the markers are "1.", BULLETS[1], BULLETS[1], "2.".
                    val marker = if (item.ordered && depth == 0) "${counters[0]}." else BULLETS[depth]
                    // Each level indents by 18dp, so depth 2 starts at 36dp.
                    Row(Modifier.padding(start = (18 * depth).dp, top = 2.dp, bottom = 2.dp)) {
                        // Numbers get a wider slot than bullets, and end alignment keeps "9." and
                        // "10." ending in the same column.
                        Text(marker, Modifier.width(if (item.ordered && depth == 0) 22.dp else 12.dp),
                            style = Prose13.copy(color = Seq1.termText.copy(alpha = 0.55f),
                                textAlign = TextAlign.End))
                        Spacer(Modifier.width(8.dp))
                        Text(spans(row), style = Prose13.copy(lineHeight = 19.5.sp))
                    }
                }
            }
        }
        is ProseItem.CodeFence -> CodeFence(item.lang, item.lines.map { listOf(Span(it)) })
        is ProseItem.Pre -> CodeFence("", item.lines)
        is ProseItem.Table -> TableView(item.table, prose = true)
    }
}
