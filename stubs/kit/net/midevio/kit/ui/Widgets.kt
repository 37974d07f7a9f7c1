// Stand-in for the kit's small widgets (net.midevio.kit.ui: Lamp, GridTable, FrostedCard, ModelBadge, QrCode),
// written from their callers: app/ui/SessionCard.kt, app/ui/QueuesScreen.kt (Lamp), app/ui/TerminalView.6.kt
// (GridTable), app/ui/QueuesScreen.7.kt (FrostedCard), app/ui/SessionCard.kt (ModelBadge),
// app/ui/PrincipalFirstRun.kt (QrCode).
package net.midevio.kit.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * A 6 dp status lamp in [color], drawn at [alpha] (pass an animated value such as [pulseAlpha] to make
 * it breathe). [label] is what a screen reader says. [pulsing] pulses it by itself; [filled] draws a
 * solid disc instead of a ring with a core; [spike] adds a glow halo (something is wrong); [rays] adds
 * four short rays (it wants attention).
 */
@Composable
fun Lamp(
    color: Color,
    alpha: Float = 1f,
    label: String,
    pulsing: Boolean = false,
    spike: Boolean = false,
    rays: Boolean = false,
    filled: Boolean = false,
) {
    val a = alpha * (if (pulsing) pulseAlpha() else 1f)
    Canvas(Modifier.size(6.dp).semantics { contentDescription = label }) {
        val c = color.copy(alpha = color.alpha * a)
        val r = size.minDimension / 2f
        if (spike) drawCircle(color.copy(alpha = 0.25f * a), radius = r * 2f)
        if (filled) {
            drawCircle(c, radius = r)
        } else {
            drawCircle(c, radius = r - 0.6.dp.toPx(), style = Stroke(1.2.dp.toPx()))
            drawCircle(c, radius = r * 0.4f)
        }
        if (rays) {
            for (i in 0 until 4) {
                val angle = Math.toRadians(45.0 + 90.0 * i)
                val dir = Offset(cos(angle).toFloat(), sin(angle).toFloat())
                drawLine(c, center + dir * (r * 1.5f), center + dir * (r * 2.3f), strokeWidth = 1.dp.toPx())
            }
        }
    }
}

/**
 * A table of styled cells: every column is as wide as its widest cell, every row as tall as its tallest
 * cell. The header row is drawn on [headerBg]; all cells are outlined in [borderColor]. Wider than the
 * space it gets, it scrolls sideways.
 */
@Composable
fun GridTable(
    headers: List<AnnotatedString>,
    rows: List<List<AnnotatedString>>,
    bodyStyle: TextStyle,
    headerStyle: TextStyle,
    borderColor: Color,
    headerBg: Color,
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 8.dp,
    verticalPadding: Dp = 4.dp,
) {
    val columns = max(headers.size, rows.maxOfOrNull { it.size } ?: 0)
    if (columns == 0) return
    val all = listOf(headers) + rows
    Box(modifier.horizontalScroll(rememberScrollState())) {
        Layout(
            content = {
                all.forEachIndexed { ri, row ->
                    for (ci in 0 until columns) {
                        Box(
                            Modifier
                                .then(if (ri == 0) Modifier.background(headerBg) else Modifier)
                                .drawBehind {
                                    val w = 1.dp.toPx()
                                    // Each cell draws its right and bottom edges; the first row and column
                                    // also draw the top and left ones, so inner lines are drawn once.
                                    drawRect(borderColor, Offset(size.width - w, 0f), Size(w, size.height))
                                    drawRect(borderColor, Offset(0f, size.height - w), Size(size.width, w))
                                    if (ri == 0) drawRect(borderColor, Offset.Zero, Size(size.width, w))
                                    if (ci == 0) drawRect(borderColor, Offset.Zero, Size(w, size.height))
                                }
                                .padding(horizontal = horizontalPadding, vertical = verticalPadding),
                        ) {
                            Text(row.getOrNull(ci) ?: AnnotatedString(""), style = if (ri == 0) headerStyle else bodyStyle)
                        }
                    }
                }
            },
        ) { measurables, _ ->
            val widths = IntArray(columns)
            measurables.forEachIndexed { i, m ->
                val c = i % columns
                widths[c] = max(widths[c], m.maxIntrinsicWidth(Constraints.Infinity))
            }
            val heights = IntArray(all.size)
            measurables.forEachIndexed { i, m ->
                heights[i / columns] = max(heights[i / columns], m.minIntrinsicHeight(widths[i % columns]))
            }
            // Every cell gets its column's width and its row's height, so the cell borders line up.
            val placeables = measurables.mapIndexed { i, m ->
                m.measure(Constraints.fixed(widths[i % columns], heights[i / columns]))
            }
            layout(widths.sum(), heights.sum()) {
                var y = 0
                for (r in all.indices) {
                    var x = 0
                    for (c in 0 until columns) {
                        placeables[r * columns + c].place(x, y)
                        x += widths[c]
                    }
                    y += heights[r]
                }
            }
        }
    }
}

/** A translucent card on the dark background, for notes and advisories. */
@Composable
fun FrostedCard(content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Seq1.display(0.04f), r4)
            .border(1.dp, Seq1.display(0.10f), r4)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        content()
    }
}

/** A small outlined badge naming [model]'s family in its [Seq1.modelColour] (cream when it has none). */
@Composable
fun ModelBadge(model: String) {
    val colour = Seq1.modelColour(model) ?: Seq1.display(0.7f)
    val m = model.lowercase()
    val name = listOf("opus", "sonnet", "haiku").firstOrNull { it in m } ?: model
    Box(
        Modifier
            .background(colour.copy(alpha = 0.10f), r4)
            .border(1.dp, colour.copy(alpha = 0.45f), r4)
            .padding(horizontal = 5.dp, vertical = 1.dp),
    ) {
        Text(name.uppercase(), color = colour, style = mono(9, FontWeight.Bold, Track.wide), maxLines = 1)
    }
}

/**
 * [text] as a QR code (ZXing, error correction M): dark modules on a white square with a four-module
 * quiet zone, so phone cameras read it on the dark theme. 200 dp unless [modifier] sets a size.
 */
@Composable
fun QrCode(text: String, modifier: Modifier = Modifier) {
    val matrix: BitMatrix = remember(text) {
        QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, 0, 0,
            mapOf(EncodeHintType.MARGIN to 0, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M),
        )
    }
    Canvas(modifier.size(200.dp)) {
        val quiet = 4
        val n = matrix.width + 2 * quiet
        val cell = size.minDimension / n
        val origin = Offset((size.width - cell * n) / 2f, (size.height - cell * n) / 2f)
        drawRect(Color.White, origin, Size(cell * n, cell * n))
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                if (matrix[x, y]) {
                    // A hair of overlap keeps anti-aliased seams from showing between modules.
                    drawRect(
                        Color.Black,
                        origin + Offset((x + quiet) * cell, (y + quiet) * cell),
                        Size(cell + 0.5f, cell + 0.5f),
                    )
                }
            }
        }
    }
}
