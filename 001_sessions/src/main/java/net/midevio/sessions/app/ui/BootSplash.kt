package net.midevio.sessions.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.wordmarkLayout
import net.midevio.kit.ui.wordmarkSizeFor

/**
 * The cold-launch animation. [SPLASH_ANIMATION_MS] is the draw-in time, followed by
 * a hold of [SPLASH_HOLD_MS] and a fade of [SPLASH_FADE_MS].
 * [BootSplashState] lives for the process, so fresh launches animate
 * and in-process recompositions do not.
 */
const val SPLASH_ANIMATION_MS = 2500

private const val SPLASH_HOLD_MS = 400L

private const val SPLASH_FADE_MS = 600

/** Hosts [content] and overlays [Seq1BootSplash] until it has played once. */
@Composable
fun BootSplashHost(enabled: Boolean = true, content: @Composable () -> Unit) {
    // Read only once. A host composed after the splash has played, or one that is disabled, never
    // shows it.
    var gone by remember { mutableStateOf(BootSplashState.played || !enabled) }
    Box(Modifier.fillMaxSize()) {
        content()
        if (!gone) {
            Seq1BootSplash(
                onDone = {
                    BootSplashState.played = true
                    gone = true
                },
            )
        }
    }
}

@Composable
fun Seq1BootSplash(onDone: () -> Unit) {
    // elapsedMs is read only inside drawBehind, so each frame redraws without recomposing.
    var elapsedMs by remember { mutableFloatStateOf(0f) }
    var fading by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Driven by frame time, not frame count, so the speed does not depend
        // on the display's refresh rate.
        var start = -1L
        while (true) {
            val now = withFrameNanos { it }
            // The clock starts at the first frame rather than at launch, so the first drawn frame
            // has elapsedMs 0.
            if (start < 0L) start = now
            val ms = (now - start) / 1_000_000f
            // Clamped to exactly 2500 so the last frame draws phase 2 at p = 1 (full glow, empty
            // bar) even if the frame time overshoots.
            if (ms >= SPLASH_ANIMATION_MS) {
                elapsedMs = SPLASH_ANIMATION_MS.toFloat()
                break
            }
            elapsedMs = ms
        }
        delay(SPLASH_HOLD_MS)
        fading = true
        // This delay matches the tween length, so onDone runs about when alpha reaches 0. If the
        // splash leaves composition first, the effect is cancelled and onDone never runs. In
        // total: 2500 + 400 + 600 = 3500ms.
        delay(SPLASH_FADE_MS.toLong())
        onDone()
    }
    val alpha by
        animateFloatAsState(
            targetValue = if (fading) 0f else 1f,
            animationSpec = tween(durationMillis = SPLASH_FADE_MS, easing = LinearEasing),
            label = "splash",
        )
    val measurer = rememberTextMeasurer(cacheSize = 0)
    val dens = LocalDensity.current
    val base = LocalTextStyle.current
    val cream = Seq1.display
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .alpha(alpha)
                .background(Seq1.lockBg)
                // The splash swallows taps so they don't reach the content underneath
                .pointerInput(Unit) { detectTapGestures {} }
                .clearAndSetSemantics {},
    ) {
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            val sizeSp = wordmarkSizeFor(minOf(maxWidth, maxHeight).value)
            // Rebuilt whenever size, density, measurer or style change. The lift below depends on
            // it, so the ink scan reruns only then.
            val lockup = remember(sizeSp, dens, measurer, base) { wordmarkLayout(measurer, base, sizeSp.sp, dens) }
            // The lockup is centered on its line box, whose top carries leading
            // above the visible ink; lifting by half the ink top centers it visually.
            val lift = remember(lockup) { dens.run { (inkTopPx(lockup.seq1) / 2f).toDp() } }
            Column(
                Modifier.offset(y = -lift),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The glow scales with the wordmark, so sizeSp 36 glows up to 10dp and 72 up to
                // 20dp.
                val glowMax = (10f * sizeSp) / 36f
                // `seq1` and `sessions` are drawn separately from their own
                // [TextLayoutResult]s, each at its own offset within the lockup.
                Spacer(
                    Modifier
                        .requiredSize(dens.run { lockup.width.toDp() }, dens.run { lockup.height.toDp() })
                        .drawBehind {
                            // For example, elapsedMs 625 gives phase 1 with p 0.5, so fill is 0.5
                            // and the stroke is 0.5dp. At 1250, phase 2 starts with p 0.
                            val phase2 = elapsedMs >= HALF_MS
                            val p = if (!phase2) elapsedMs / HALF_MS else (elapsedMs - HALF_MS) / HALF_MS
                            // Phase 1: "seq1" fades in from an outline; phase 2: it
                            // stays filled and glows. "sessions" is always solid
                            val fill = if (!phase2) p else 1f
                            val glowPx = if (phase2) p * glowMax * dens.density else 0f
                            // The outline starts at 1dp and thins out as the fill comes in
                            val strokePx = (1f - fill) * dens.density
                            val at = Offset(lockup.seq1X, 0f)
                            // The stroke is skipped once it is thinner than 0.01px. At full fill
                            // its width is 0.
                            if (strokePx > 0.01f) {
                                drawText(
                                    textLayoutResult = lockup.seq1,
                                    color = cream,
                                    topLeft = at,
                                    shadow = Shadow.None,
                                    drawStyle = Stroke(width = strokePx),
                                )
                            }
                            if (fill > 0f) {
                                drawText(
                                    textLayoutResult = lockup.seq1,
                                    color = cream,
                                    topLeft = at,
                                    alpha = fill,
                                    shadow = if (glowPx > 0f) Shadow(Color(0x99F0E6C8), Offset.Zero, glowPx) else Shadow.None,
                                    drawStyle = Fill,
                                )
                            }
                            // "sessions" sits directly under "seq1", at the seq1 layout's height.
                            drawText(lockup.sessions, topLeft = Offset(lockup.sessionsX, lockup.seq1.size.height.toFloat()))
                        },
                )
                Spacer(Modifier.height((sizeSp * 0.5f).dp))
                // Cream bar left→right through phase 1,
            // lockBg left→right through phase 2
                Spacer(
                    Modifier
                        // Fixed 4dp height; the width scales with the wordmark size
                        .requiredSize((sizeSp * 2.3f).dp, 4.dp)
                        .drawBehind {
                            val phase2 = elapsedMs >= HALF_MS
                            val p = if (!phase2) elapsedMs / HALF_MS else (elapsedMs - HALF_MS) / HALF_MS
                            // In phase 2 the bar is painted full cream, then covered with lockBg
                            // from the left. At p 0.5 (elapsedMs 1875), the left half shows
                            // background.
                            if (!phase2) {
                                drawRect(cream, size = Size(size.width * p, size.height))
                            } else {
                                drawRect(cream)
                                drawRect(Seq1.lockBg, size = Size(size.width * p, size.height))
                            }
                        },
                )
            }
        }
    }
}

/** Half the 2500ms cycle. */
private const val HALF_MS = 1250f

/**
 * Vertical offset from [layout]'s top edge to its first painted ink, found by
 * rendering the layout once into a throwaway buffer and looking for the first
 * row with visible ink.
 */
private fun inkTopPx(layout: TextLayoutResult): Float {
    val w = layout.size.width
    val h = layout.size.height
    // ImageBitmap needs positive dimensions, so an empty layout gets no lift.
    if (w <= 0 || h <= 0) return 0f
    val image = ImageBitmap(w, h)
    val canvas = Canvas(image)
    // The layout is already measured in pixels, so density 1 draws it 1:1 into the buffer.
    CanvasDrawScope().draw(
        Density(1f),
        LayoutDirection.Ltr,
        canvas,
        Size(w.toFloat(), h.toFloat()),
    ) {
        drawText(layout, Color.Black, shadow = Shadow.None)
    }
    val pixels = IntArray(w * h)
    image.readPixels(pixels)
    for (y in 0 until h) {
        for (x in 0 until w) {
            // Alpha is the top byte of the ARGB int, and ushr keeps it in 0..255. Rows whose
            // pixels are all at alpha 8 or below count as empty, so faint antialiasing fringes
            // don't set the ink top.
            if (pixels[y * w + x] ushr 24 > 8) return y.toFloat()
        }
    }
    // A layout with no visible ink, such as whitespace only, also gets no lift.
    return 0f
}
