// Stand-in for the kit's theme (net.midevio.kit.ui: Seq1, Seq1Theme, mono, Jet, Track, r4/R4), written from
// its callers: the app's screens and cards (app/ui/*), desktop/Main.kt, desktop/E2eDriver.kt, desktop/QuitGuard.kt,
// desktop/MacChrome.kt. A dark theme: warm stone surfaces, a cream "display" ink and state colours
// (teal = live/ok, amber = waiting/attention, red = failure, green = done) as their names say.
package net.midevio.kit.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * JetBrains Mono (regular, medium, bold), shipped as classpath resources under `fonts/`.
 * Weights in between (SemiBold, ExtraBold…) resolve to the nearest of the three.
 */
val mono: FontFamily = FontFamily(
    Font("fonts/JetBrainsMono-Regular.ttf", FontWeight.Normal),
    Font("fonts/JetBrainsMono-Medium.ttf", FontWeight.Medium),
    Font("fonts/JetBrainsMono-Bold.ttf", FontWeight.Bold),
)

/** The same JetBrains Mono family under its own name. */
val Jet: FontFamily = mono

/**
 * The kit's mono text style: JetBrains Mono at [size] sp. The colour is left unspecified, so
 * `Text(color = …)` or the surrounding content colour decides it.
 */
fun mono(size: Int, weight: FontWeight = FontWeight.Normal, tracking: TextUnit = TextUnit.Unspecified): TextStyle =
    TextStyle(fontFamily = mono, fontSize = size.sp, fontWeight = weight, letterSpacing = tracking)

/** Letter spacing for upper-case mono labels, from loose to loosest. */
object Track {
    val wide: TextUnit = 0.8.sp
    val widest: TextUnit = 1.5.sp
    val x2: TextUnit = 2.sp
    val x25: TextUnit = 2.5.sp

    /** Extra-small tracking as a plain number of sp (callers write `Track.XS.sp`). */
    const val XS: Float = 0.4f
}

/** 4 dp rounded corners: the kit's chip/field/card outline. */
val r4: Shape = RoundedCornerShape(4.dp)

/** Same as [r4]. */
@get:JvmName("getR4Alias")
val R4: Shape = r4

/** The kit's palette, type and a few measures. */
object Seq1 {
    // ── warm greys (surfaces) ─────────────────────────────────────────────
    val stone700 = Color(0xFF44403C)
    val stone800 = Color(0xFF292524)
    val stone900 = Color(0xFF1C1917)
    val stone950 = Color(0xFF0C0A09)
    fun stone50(): Color = Color(0xFFFAFAF9)

    // ── ink ──────────────────────────────────────────────────────────────
    /** Cream ink: the main text and line colour on the dark surfaces. */
    val display = Color(0xFFF0E6C8)
    /** [display] at [alpha]: the usual way to get secondary text, rules and outlines. */
    fun display(alpha: Float): Color = display.copy(alpha = alpha)
    val paper = Color(0xFFF5F1E8)
    val paper2 = Color(0xFFE2DBCB)
    val fg1 = display.copy(alpha = 0.92f)
    val fg2 = display.copy(alpha = 0.70f)
    val fg3 = display.copy(alpha = 0.45f)
    val labelPrimary = display.copy(alpha = 0.90f)
    val textMuted = display.copy(alpha = 0.55f)
    val textTertiary = display.copy(alpha = 0.45f)
    val textDim = display.copy(alpha = 0.35f)
    val separator = display.copy(alpha = 0.12f)

    // ── accents and states ───────────────────────────────────────────────
    /** The live/ok accent. */
    val teal = Color(0xFF4FD1C5)
    fun teal(alpha: Float): Color = teal.copy(alpha = alpha)
    val teal400 = Color(0xFF2DD4BF)
    val amber300 = Color(0xFFFCD34D)
    val amber400 = Color(0xFFFBBF24)
    val amber500 = Color(0xFFF59E0B)
    val red300 = Color(0xFFFCA5A5)
    val red400 = Color(0xFFF87171)
    val red500 = Color(0xFFEF4444)
    val green400 = Color(0xFF4ADE80)
    val blue500 = Color(0xFF3B82F6)
    val orange400 = Color(0xFFFB923C)
    val pink400 = Color(0xFFF472B6)
    val violet400 = Color(0xFFA78BFA)
    val violet500 = Color(0xFF8B5CF6)
    val lilac = Color(0xFFC4B5FD)

    // Capitalised names used by some callers for the same colours (JVM names differ from the lower-case ones).
    @get:JvmName("getTealAlias") val Teal = teal
    @get:JvmName("getAmber300Alias") val Amber300 = amber300
    @get:JvmName("getAmber400Alias") val Amber400 = amber400
    @get:JvmName("getRed400Alias") val Red400 = red400
    @get:JvmName("getGreen400Alias") val Green400 = green400
    @get:JvmName("getBlue500Alias") val Blue500 = blue500
    @get:JvmName("getViolet400Alias") val Violet400 = violet400
    @get:JvmName("getLilacAlias") val Lilac = lilac
    val ERR = red400

    // ── surfaces ─────────────────────────────────────────────────────────
    val bg = Color(0xFF12100E)
    val lockBg = stone950
    val surfacePrimary = stone900
    val hotText = amber300
    val waveTeal = teal
    val areaCardStroke = display.copy(alpha = 0.08f)
    val stageTintFloorStep = teal.copy(alpha = 0.28f)
    /** Alpha of a card's graphite fill over its area. */
    const val cardAreaAlpha: Float = 0.72f
    /** Graphite (a neutral dark grey) at [alpha]: card fills. */
    fun graphiteAt(alpha: Float): Color = Color(0xFF26231F).copy(alpha = alpha)
    /** Sand-grey grain at [alpha]: small marks and ticks. */
    fun grain(alpha: Float): Color = Color(0xFFA8A29E).copy(alpha = alpha)

    // ── terminal ─────────────────────────────────────────────────────────
    val termBg = Color(0xFF0E0D0C)
    val termText = Color(0xFFD6D3D1)
    val termError = red400
    val termComposer = Color(0xFF171513)
    val TermKeyBar = Color(0xFF1A1816)

    /** Accent of the current colour scheme (no system "dynamic" colour on desktop: the theme's teal). */
    @Composable
    fun accentDynamic(): Color = MaterialTheme.colorScheme.primary

    /** Subtle foreground of the current colour scheme. */
    @Composable
    fun fgSubtleDynamic(): Color = MaterialTheme.colorScheme.onSurfaceVariant

    /** A model family's colour (opus, sonnet, haiku); null for a model the kit has no colour for. */
    fun modelColour(model: String): Color? {
        val m = model.lowercase()
        return when {
            "opus" in m -> violet400
            "sonnet" in m -> blue500
            "haiku" in m -> green400
            else -> null
        }
    }

    // ── type ─────────────────────────────────────────────────────────────
    object type {
        /** Code and terminal text. */
        val code: TextStyle = mono(12)
    }
    val body11: TextStyle = TextStyle(fontSize = 11.sp, lineHeight = 15.sp, color = display.copy(alpha = 0.7f))
    val Mono10Teal: TextStyle = mono(10).copy(color = teal)
    val Mono10FerGreen: TextStyle = mono(10).copy(color = green400)
    val Mono10Display28: TextStyle = mono(10).copy(color = display.copy(alpha = 0.28f))

    // ── measures ─────────────────────────────────────────────────────────
    val RectangularShape: Shape = RectangleShape
    /** One physical pixel. */
    val hairlineWidth: Dp = Dp.Hairline
    /** Small gap between stacked rows. */
    val stackS: Dp = 4.dp
}

/** The kit's dark Material 3 theme with a window-filling background; wrap the whole UI in it. */
@Composable
fun Seq1Theme(content: @Composable () -> Unit) {
    val colours = darkColorScheme(
        primary = Seq1.teal,
        onPrimary = Seq1.stone950,
        secondary = Seq1.amber400,
        onSecondary = Seq1.stone950,
        tertiary = Seq1.lilac,
        background = Seq1.bg,
        onBackground = Seq1.display,
        surface = Seq1.stone900,
        onSurface = Seq1.display,
        surfaceVariant = Seq1.stone800,
        onSurfaceVariant = Seq1.display(0.6f),
        outline = Seq1.display(0.25f),
        outlineVariant = Seq1.display(0.12f),
        error = Seq1.red400,
        onError = Seq1.stone950,
    )
    MaterialTheme(colorScheme = colours, typography = Typography()) {
        Surface(Modifier.fillMaxSize(), color = Seq1.bg, contentColor = Seq1.display) {
            content()
        }
    }
}
