// Stand-in for the kit's wordmark (net.midevio.kit.ui: wordmarkSizeFor, wordmarkLayout), written from its
// caller app/ui/BootSplash.kt: the "seq1" / "sessions" lockup the boot splash draws, "seq1" large on top
// and "sessions" small and centred under it.
package net.midevio.kit.ui

import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import kotlin.math.max

/** The wordmark size in sp for a space whose smaller side is [maxDp] dp: an eighth of it, 36..72. */
fun wordmarkSizeFor(maxDp: Float): Float = (maxDp / 8f).coerceIn(36f, 72f)

/**
 * The measured lockup: [seq1] and [sessions] laid out, each with its x offset inside a box of
 * [width] × [height] px; [sessions] sits at y = seq1's height. [sessions] carries its own colour; [seq1]
 * is drawn in the caller's colour.
 */
class WordmarkLockup(
    val seq1: TextLayoutResult,
    val sessions: TextLayoutResult,
    val seq1X: Float,
    val sessionsX: Float,
    val width: Float,
    val height: Float,
)

/** Lays out the wordmark in JetBrains Mono at [size] on top of [base], for [density]. */
fun wordmarkLayout(measurer: TextMeasurer, base: TextStyle, size: TextUnit, density: Density): WordmarkLockup {
    val seq1 = measurer.measure(
        "seq1",
        base.merge(TextStyle(fontFamily = mono, fontWeight = FontWeight.Bold, fontSize = size, letterSpacing = size * -0.02f)),
        density = density,
    )
    val sessions = measurer.measure(
        "SESSIONS",
        base.merge(
            TextStyle(
                fontFamily = mono,
                fontWeight = FontWeight.Medium,
                fontSize = size * 0.24f,
                letterSpacing = size * 0.12f,
                color = Seq1.display(0.6f),
            ),
        ),
        density = density,
    )
    val w = max(seq1.size.width, sessions.size.width).toFloat()
    return WordmarkLockup(
        seq1 = seq1,
        sessions = sessions,
        seq1X = (w - seq1.size.width) / 2f,
        sessionsX = (w - sessions.size.width) / 2f,
        width = w,
        height = (seq1.size.height + sessions.size.height).toFloat(),
    )
}
