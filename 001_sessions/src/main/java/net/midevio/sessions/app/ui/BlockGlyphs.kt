/*
 * Renders terminal lines that contain Unicode block-element characters by drawing those characters
 * as rectangles instead of font glyphs. blockSegments flattens a line's styled spans into
 * per-character styles and splits the line into text and grid segments. BlockGlyphLine lays the
 * segments out in a Row, passing text segments to Text and grid segments to a Canvas that is one
 * cell wide per character. drawGridSegment fills each cell's background and the fractional boxes
 * that blockRects returns for its character, rounding coordinates to whole pixels so neighbouring
 * cells meet without gaps.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.sp
import net.midevio.sessions.core.SpanStyleSpec
import kotlin.math.floor
import kotlin.math.max

/**
 * Opaque black as an ARGB long. blockSegments drops any span background exactly equal to this, so
 * no fill is painted for it.
 */
private const val BLACK = 0xFF000000L

/**
 * Quadrants of a cell as fractions, with the left, top, right and bottom edges in that order,
 * matching the '▀' case below (0, 0, 1, .5).
 */
private val UL = CellRect(0f, 0f, .5f, .5f)
private val UR = CellRect(.5f, 0f, 1f, .5f)
private val LL = CellRect(0f, .5f, .5f, 1f)
private val LR = CellRect(.5f, .5f, 1f, 1f)

/**
 * Every code point in this 32-character range has its own case in blockRects, so a character that
 * passes this test never falls through to the empty list.
 */
internal fun isBlockGlyph(ch: Char) = ch.code in 0x2580..0x259F

/** Filled boxes of a block glyph, as fractions of the cell. */
internal fun blockRects(ch: Char): List<CellRect> = when (ch) {
    '▀' -> listOf(CellRect(0f, 0f, 1f, .5f))                       // top half
    in '▁'..'█' -> listOf(CellRect(0f, 1f - (ch.code - 0x2580) / 8f, 1f, 1f))
    in '▉'..'▏' -> listOf(CellRect(0f, 0f, (0x2590 - ch.code) / 8f, 1f)) // LEFT blocks
    '▐' -> listOf(CellRect(.5f, 0f, 1f, 1f))                       // right half
    '░' -> listOf(CellRect(0f, 0f, 1f, 1f, .25f))
    '▒' -> listOf(CellRect(0f, 0f, 1f, 1f, .5f))
    '▓' -> listOf(CellRect(0f, 0f, 1f, 1f, .75f))
    '▔' -> listOf(CellRect(0f, 0f, 1f, .125f))                     // upper 1/8
    '▕' -> listOf(CellRect(.875f, 0f, 1f, 1f))                     // right 1/8
    '▖' -> listOf(LL)
    '▗' -> listOf(LR)
    '▘' -> listOf(UL)
    '▙' -> listOf(UL, LL, LR)
    '▚' -> listOf(UL, LR)
    '▛' -> listOf(UL, UR, LL)
    '▜' -> listOf(UL, UR, LR)
    '▝' -> listOf(UR)
    '▞' -> listOf(UR, LL)
    '▟' -> listOf(UR, LL, LR)
    else -> emptyList()
}

/**
 * Splits a line into alternating pieces: normal [LineSeg.Text] segments and
 * [LineSeg.Grid] hand-drawn segments for each maximal block-glyph RUN and the
 * spaces enclosed by it.
 *
 * Returns null when the line contains no block glyphs.
 */
internal fun blockSegments(
    spans: List<net.midevio.sessions.core.Span>,
    defaultColor: Color,
): List<LineSeg>? {
    // Plain lines return here before any per-character copying is done.
    if (spans.none { it.text.any(::isBlockGlyph) }) return null
    // Flatten to per-character pairs, dropping black backgrounds.
    val chars = ArrayList<Pair<Char, SpanStyleSpec>>()
    spans.forEach { s ->
        val st = if (s.style.background == BLACK) s.style.copy(background = null) else s.style
        s.text.forEach { chars.add(it to st) }
    }
    val segs = ArrayList<LineSeg>()
    var i = 0
    while (i < chars.size) {
        if (isBlockGlyph(chars[i].first)) {
            // end tracks the last block glyph seen, so spaces after the final glyph are not pulled
            // into the grid. For example, in "▀ ▀  a" the grid covers indices 0..2, and scanning
            // resumes as text at index 3 with the two trailing spaces.
            var end = i
            var j = i
            while (j < chars.size &&
                (isBlockGlyph(chars[j].first) || chars[j].first == ' ')) {
                if (isBlockGlyph(chars[j].first)) end = j
                j++
            }
            segs += LineSeg.Grid((i..end).map { k ->
                val (ch, st) = chars[k]
                // A missing foreground falls back to defaultColor, while a missing background
                // stays null so drawGridSegment skips that fill.
                BlockCell(ch, st.color?.let(::Color) ?: defaultColor,
                    st.background?.let(::Color))
            })
            i = end + 1
        } else {
            // Normal text segment until the next block glyph.
            val spansOut = ArrayList<net.midevio.sessions.core.Span>()
            while (i < chars.size && !isBlockGlyph(chars[i].first)) {
                val (ch, st) = chars[i]
                val last = spansOut.lastOrNull()
                // Adjacent characters whose styles compare equal are merged into one Span, so a
                // run in a single style becomes one piece of text.
                if (last != null && last.style == st) {
                    spansOut[spansOut.lastIndex] = net.midevio.sessions.core.Span(last.text + ch, st)
                } else {
                    spansOut.add(net.midevio.sessions.core.Span(ch.toString(), st))
                }
                i++
            }
            segs += LineSeg.Text(spansOut)
        }
    }
    return segs
}

/** Renders a line as ordinary [Text] plus hand-drawn block-grid segments. */
@Composable
internal fun BlockGlyphLine(
    segs: List<LineSeg>,
    textColor: Color,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // The cell is 0.6 times the font size wide; a 14sp font gives 8.4sp cells.
    val cellW = with(density) { (TermGrid.fontSize.value * 0.6f).sp.toDp() }
    val cellH = with(density) { TermGrid.lineHeight.toDp() }
    // This is -1 when there is no text segment, so no Box gets the weight.
    val lastText = segs.indexOfLast { it is LineSeg.Text }
    Row(modifier, horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        segs.forEachIndexed { idx, seg ->
            when (seg) {
                is LineSeg.Grid -> Canvas(
                    Modifier.width(cellW * seg.cells.size).height(cellH)
                ) { drawGridSegment(seg, this) }
                is LineSeg.Text -> Box(
                    // Only the last text segment takes the remaining width,
                    // without being forced to fill it.
                    modifier = if (idx == lastText) Modifier.weight(1f, fill = false)
                               else Modifier,
                    contentAlignment = Alignment.TopStart,
                ) { Text(spans(seg.spans),
                    style = TermGrid.copy(color = textColor)) }
            }
        }
    }
}

private fun drawGridSegment(seg: LineSeg.Grid, scope: DrawScope) {
    // The cell width is taken from the canvas width, which BlockGlyphLine set to cellW times the
    // cell count.
    val cw = scope.size.width / seg.cells.size
    val ch = scope.size.height
    seg.cells.forEachIndexed { k, cell ->
        val x0 = (k * cw).snapToPixel(); val x1 = ((k + 1) * cw).snapToPixel()
        // Cell background, snapped to whole pixels so adjacent cells share edges.
        cell.bg?.let {
            scope.drawRect(it, Offset(x0, 0f), Size(x1 - x0, ch))
        }
        for (r in blockRects(cell.ch)) {
            val rx0 = (k * cw + r.x0 * cw).snapToPixel()
            val rx1 = (k * cw + r.x1 * cw).snapToPixel()
            val ry0 = (r.y0 * ch).snapToPixel()
            val ry1 = (r.y1 * ch).snapToPixel()
            // Shade characters scale the foreground alpha by r.alpha. The 1-pixel minimum keeps
            // one-eighth bars visible when a cell is only a few pixels tall or wide.
            scope.drawRect(cell.fg.copy(alpha = cell.fg.alpha * r.alpha),
                Offset(rx0, ry0),
                Size(max(rx1 - rx0, 1f), max(ry1 - ry0, 1f)))
        }
    }
}

/** Round to the nearest whole pixel. */
private fun Float.snapToPixel(): Float = floor(this + 0.5f)
