/*
 * Draws a 56dp circular launch button and turns one press gesture into calls on LaunchController:
 * press on first down, then either release or cancelPress when the pointer lifts. Its look is
 * driven by three flows: VoiceActions.fabPhase picks the icon, border, scale target, bloom and
 * spinner; LaunchController.recordMode switches to the record-mode dot and wording; Recorder.level
 * swells the button while recording. During the WORKING phase the icon becomes RocketInFlight,
 * where one infinite transition drives the stars, the body shake and the flame. flamePath rebuilds
 * the flame geometry on each frame from those animated values.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.PI
import kotlin.math.sin

import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.spinDegrees
import net.midevio.sessions.app.voice.FabPhase
import net.midevio.sessions.app.voice.LaunchController
import net.midevio.sessions.app.voice.Recorder
import net.midevio.sessions.app.voice.VoiceActions

/**
 * Press-and-hold launch button.
 *
 * Tap = launch a session with the default options. Hold = dictate a prompt.
 * The live recording level drives a pulse; while the launch runs it swaps in a
 * rocket-in-flight animation.
 */
@Composable
fun LaunchFab(modifier: Modifier = Modifier, flush: Boolean = false) {
    // Collected with the lifecycle, so the button stops updating while its lifecycle is below the
    // started state and catches up when it returns.
    val phase by VoiceActions.fabPhase.collectAsStateWithLifecycle()
    val recordMode by LaunchController.recordMode.collectAsStateWithLifecycle()
    // The same level value feeds the scale target, the bloom and the shadow, so all three pulse
    // together while recording.
    val level = Recorder.level.collectAsLevel()

    val recording = phase == FabPhase.RECORDING
    val busy = phase == FabPhase.WORKING

    // Worked example: recording at level 0.5 targets 1.06 + 0.06 = 1.12, while ARMING holds a
    // fixed 1.04 and every other phase returns to 1.
    val targetScale = when (phase) {
        FabPhase.RECORDING -> 1.06f + level * 0.12f
        FabPhase.ARMING -> 1.04f
        else -> 1f
    }
    // The 350ms tween gives a slow swell on ARMING; the 75ms tween lets the recording scale follow
    // fast level changes without lagging.
    val scale by animateFloatAsState(
        targetValue = targetScale,
        animationSpec = tween(if (phase == FabPhase.ARMING) 350 else 75),
        label = "fabScale",
    )

    // Order matters: with recordMode on, every phase except RECORDING reads "Hold to record", so
    // the WORKING, DONE and ERROR texts are only reachable when record mode is off.
    val contentDescription = when {
        recordMode && recording -> "Recording — tap to stop"
        recordMode -> "Hold to record"
        recording -> "Recording — tap to stop and launch session"
        phase == FabPhase.ARMING -> "Keep holding to dictate — release now to launch the default session"
        busy -> "Transcribing and launching session"
        phase == FabPhase.DONE -> "Session launched"
        phase == FabPhase.ERROR -> "Launch failed"
        else -> "Tap to launch a default session — hold to dictate"
    }

    Box(
        modifier = modifier
            .navigationBarsPadding()
            .padding(if (flush) PaddingValues(end = 8.dp, bottom = 6.dp) else PaddingValues(16.dp))
            .size(56.dp)
            .semantics { this.contentDescription = contentDescription }
            // Press hands off to [LaunchController.press]; release finishes the
            // press, unless an event of the gesture was consumed.
            .pointerInput(Unit) {
                // The block runs again for each new gesture, and press() fires on the first down
                // before it is known whether this will be a tap or a hold.
                awaitEachGesture {
                    awaitFirstDown()
                    LaunchController.press()
                    // Any consumed event cancels the press instead of releasing it.
                    var consumed = false
                    while (true) {
                        val event = awaitPointerEvent()
                        // Only the first pointer's change is examined; an event with no changes
                        // ends the loop and goes straight to the release-or-cancel decision.
                        val change = event.changes.firstOrNull() ?: break
                        // The flag is sticky: one consumed change anywhere in the gesture, for
                        // example by another pointer handler, turns the final lift into
                        // cancelPress.
                        if (change.isConsumed) consumed = true
                        if (!change.pressed) break
                    }
                    // Each gesture ends in exactly one of cancelPress or release, always after its
                    // press.
                    if (consumed) LaunchController.cancelPress() else LaunchController.release()
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Level bloom behind the button.
        if (recording) {
            // Drawn before the button, so it sits behind it; at level 1 it grows to 1.45x with
            // alpha 0.75, and at level 0 it matches the button size at alpha 0.25.
            Box(
                Modifier
                    .size(56.dp)
                    .scale(1f + level * 0.45f)
                    .alpha(0.25f + level * 0.5f)
                    .background(Color(0x40F87171), CircleShape),
            )
        }

        // Shadow elevation while recording runs from 18/4 = 4.5dp at level 0 to 40/4 = 10dp at
        // level 1; in other phases it is a fixed 5dp.
        Box(
            modifier = Modifier
                .size(56.dp)
                .scale(scale)
                .shadow(
                    elevation = if (recording) (18 + level * 22).dp / 4 else 10.dp / 2,
                    shape = CircleShape,
                    ambientColor = if (recording) Seq1.red400 else Color.Black,
                    spotColor = if (recording) Seq1.red400 else Color.Black,
                )
                .background(Seq1.stone900, CircleShape)
                .border(
                    1.dp,
                    when (phase) {
                        FabPhase.RECORDING -> Seq1.red400.copy(alpha = 0.6f)
                        FabPhase.ARMING -> Seq1.teal(0.6f)
                        else -> Seq1.teal(0.4f)
                    },
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Branch order decides overlaps: busy wins over everything, and recording is checked
            // before recordMode, so record mode still shows the mic while capturing.
            when {
                busy -> RocketInFlight()
                phase == FabPhase.DONE ->
                    Icon(Ic.check, null, Modifier.size(20.dp), tint = Seq1.teal)
                phase == FabPhase.ERROR ->
                    Icon(Ic.x, null, Modifier.size(20.dp), tint = Seq1.red400)
                recording ->
                    Icon(Ic.mic, null, Modifier.size(20.dp), tint = Seq1.red400)
                recordMode ->
                    Box(
                        Modifier
                            .size(16.dp)
                            .background(Seq1.teal(0.8f), CircleShape),
                    )
                else ->
                    Icon(Ic.rocket, null, Modifier.size(20.dp), tint = Seq1.teal(0.8f))
            }
        }

        // Orbiting-light spinner while the launch runs — a gradient-masked arc sweep.
        if (busy) {
            // The 62dp canvas is wider than the 56dp button, so the ring shows around its edge;
            // the 3dp stroke is centred 1.5dp inside the canvas bound, which keeps it from being
            // cut off.
            val rotation = spinDegrees(3000)
            Canvas(Modifier.size(62.dp).rotate(rotation)) {
                // The sweep starts and ends transparent, so the 0° seam is invisible and the
                // bright spot sits opposite it, turning with the canvas rotation.
                drawCircle(
                    brush = Brush.sweepGradient(
                        0f to Color.Transparent,
                        0.25f to Seq1.teal.copy(alpha = 0.15f),
                        0.5f to Seq1.teal,
                        0.75f to Seq1.teal.copy(alpha = 0.15f),
                        1f to Color.Transparent,
                    ),
                    radius = size.minDimension / 2 - 1.5.dp.toPx(),
                    style = Stroke(width = 3.dp.toPx()),
                )
            }
        }
    }
}

/**
 * Per streak: lane is the sideways offset as a fraction of the veil radius, phase offsets its
 * start within a lap, lap is how many crossings happen per t cycle, len sets the tail in dp
 * (doubled below), and strong is its base alpha.
 */
private class Star(val lane: Float, val phase: Float, val lap: Int, val len: Float, val strong: Float)

/**
 * Lap counts of 1 and 2 make half the streaks cross twice per 2.1s cycle, so the field does not
 * move in lockstep.
 */
private val Stars: List<Star> = listOf(
    Star(-0.85f, 0.05f, 1, 3.5f, 0.55f),
    Star(-0.45f, 0.55f, 2, 2.0f, 0.4f),
    Star(-0.15f, 0.3f, 1, 4.5f, 0.6f),
    Star(0.2f, 0.8f, 2, 2.5f, 0.45f),
    Star(0.5f, 0.15f, 1, 3.0f, 0.5f),
    Star(0.8f, 0.65f, 2, 2.0f, 0.4f),
)

private const val P_TREMBLE = 0.3f

// The rocket glyph, on a 24-unit grid.
private val RocketBody: Path by lazy {
    // Parsed once, on first use. Even-odd fill makes overlapping subpaths of the glyph draw as
    // holes instead of solid areas.
    PathParser().parsePathString(
        "M17.42 13.65L17.42 13.65c6.36-6.36 4.24-11.31 4.24-11.31s-4.95-2.12-11.31 4.24l-2.49-.5C7.21 5.95 6.53 6.16 6.05 6.63L2 10.69l5 2.14L11.17 17l2.14 5l4.05-4.05c.47-.47.68-1.15.55-1.81L17.42 13.65zM7.41 10.83L5.5 10.01l1.97-1.97l1.44.29C8.34 9.16 7.83 10.03 7.41 10.83zM13.99 18.5l-.82-1.91c.8-.42 1.67-.93 2.49-1.5l.29 1.44L13.99 18.5zM16 12.24c-1.32 1.32-3.38 2.4-4.04 2.73l-2.93-2.93c.32-.65 1.4-2.71 2.73-4.04c4.68-4.68 8.23-3.99 8.23-3.99S20.68 7.56 16 12.24zM15 11c1.1 0 2-.9 2-2s-.9-2-2-2s-2 .9-2 2S13.9 11 15 11z",
    ).toPath().apply { fillType = PathFillType.EvenOdd }
}

/**
 * The launch rocket in flight: stars streaking diagonally past a trembling
 * rocket with a flickering flame, clipped to the FAB circle.
 */
@Composable
private fun RocketInFlight() {
    // The five animations below repeat at 2100, 130, 310, 90 and 170ms, so their combined motion
    // rarely lines up into a visible loop.
    val loop = rememberInfiniteTransition(label = "flight")
    val t by loop.animateFloat(
        0f, 1f, infiniteRepeatable(tween(2100, easing = LinearEasing)), label = "stars",
    )
    // The flame length bounces on two waves of different rates so it never
    // settles onto a steady shape.
    val flick by loop.animateFloat(
        0f, 1f, infiniteRepeatable(tween(130, easing = LinearEasing), RepeatMode.Reverse), label = "flame",
    )
    val slow by loop.animateFloat(
        0f, 1f, infiniteRepeatable(tween(310, easing = LinearEasing), RepeatMode.Reverse), label = "flameSlow",
    )
    // The body shakes — a small whole-shape translation along the diagonal.
    val shake by loop.animateFloat(
        -1f,
        1f,
        infiniteRepeatable(
            animation = tween(90, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "tremble",
    )
    // The flame tip sways; signed, so it moves to both sides of the jet axis.
    val wave by loop.animateFloat(
        -1f, +1f, infiniteRepeatable(tween(170, easing = LinearEasing), RepeatMode.Reverse), label = "tipWave",
    )
    // Clipping to the circle cuts off streaks and flame that reach past the button's round edge.
    Box(
        Modifier.size(56.dp).clip(CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Stars streaking from the top right down-left across the button.
        Canvas(Modifier.size(56.dp)) {
            val center = this.center
            // Streaks travel within the radius minus 4dp: 28 - 4 = 24dp for this 56dp canvas.
            val veil = (size.minDimension / 2) - 4.dp.toPx()
            val inv = 0.70710677f
            // With y pointing down, toward is the unit up-right diagonal and lane the
            // perpendicular down-right one.
            val toward = Offset(inv, -inv)
            val lane = Offset(inv, inv)
            Stars.forEach { star ->
                val u = (t * star.lap + star.phase) % 1f
                // Each lap runs from +veil to -veil along the diagonal.
                val along = veil - veil * 2f * u
                // The head moves along the diagonal and is pushed sideways by up to 0.9 of the
                // veil, so the lanes stay inside the circle.
                val head =
                    center +
                        toward * along +
                        lane * (star.lane * veil * 0.9f)
                // The tail lies further up-right than the head, so each streak trails behind its
                // down-left motion.
                val tail = head + toward * (star.len * 2f).dp.toPx()
                // Fades in and out over the lap, and out near the center.
                val fade = sin(u * PI.toFloat()) *
                    ((head - center).getDistance() / 1.dp.toPx() - 9f).coerceIn(0f, 5f) / 5f
                // Boosted alpha is capped at 1: a strength of 0.6 at full fade gives 1.11, which
                // draws as 1.
                drawLine(
                    Seq1.display.copy(alpha = (star.strong * 1.85f * fade).coerceAtMost(1f)),
                    start = tail,
                    end = head,
                    strokeWidth = 1.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
        }
        // Rocket and flame in glyph units (20dp over the 24-unit glyph box),
        // shaken along the diagonal.
        Canvas(Modifier.size(56.dp)) {
            // u is pixels per glyph unit, so the 24-unit grid spans 20dp.
            val u = 20.dp.toPx() / 24f
            val sh = shake * (0.3f).dp.toPx()
            val tile = 10.dp.toPx()
            // Subtracting tile (half of 20dp) centres the glyph box; the shake adds to x and
            // subtracts from y, which moves along the up-right diagonal by at most 0.3dp.
            val ox = center.x - tile + sh * 0.7071f
            val oy = center.y - tile - sh * 0.7071f
            // Translate then scale maps a glyph point p to (ox, oy) + u·p, so path coordinates
            // stay in glyph units.
            withTransform({ translate(ox, oy); scale(u, u, Offset.Zero) }) {
                drawPath(RocketBody, Seq1.teal)
                // The flame is rebuilt on every frame from the current animated values and drawn
                // in the same colour as the body.
                drawPath(flamePath(flick, slow, wave), Seq1.teal)
            }
        }
    }
}

// Flame behind the rocket's tail, in glyph coordinates: an outer and an inner tongue.
private fun flamePath(flick: Float, slow: Float, wave: Float): Path {
    val k = 0.7071f // cos 45°, the jet axis
    // Base length 5.66 × 2.5 = 14.15 scaled by 0.85 to 1.65, so the tongue spans about 12.0 to
    // 23.3 glyph units.
    val limit = 5.66f * (0.85f + 0.55f * flick + 0.25f * slow) * 2.5f
    val blob = 3.0f + 0.18f * slow

    // One tongue: a round base at (6, 18) drawn out to a swaying tip.
    fun Path.drop(r: Float, limit: Float, sway: Float) {
        val ax = 6f
        val ay = 18f
        // The tip sits down-left along the jet axis (−k, +k); sway moves it along (k, k),
        // perpendicular to that axis. With limit 12 and no sway, the tip is at about (−2.49,
        // 26.49).
        val lx = ax - k * limit + k * sway // far tip, swaying
        val ly = ay + k * limit + k * sway
        // u and v are the two ends of the base circle's diameter across the jet axis, where the
        // tongue's sides leave the base.
        val ux = ax + k * r
        val uy = ay + k * r
        val vx = ax - k * r
        val vy = ay - k * r
        moveTo(ux, uy)
        // The first control point pulls out along the jet 45% of the way; the second, near the
        // tip, is offset so the point arrives rounded rather than sharp.
        cubicTo(
            ux - k * limit * (0.45f), uy + k * limit * (0.45f),
            lx + k * (limit * (0.3f) + 0.25f * r), ly + k * (0.25f * r - limit * (0.3f)),
            lx, ly,
        )
        // Mirrors the first curve, back from the tip to v.
        cubicTo(
            lx + k * (limit * (0.3f) - 0.25f * r), ly - k * (limit * (0.3f) + 0.25f * r),
            vx - k * limit * (0.45f), vy + k * limit * (0.45f),
            vx, vy,
        )
        // With angles clockwise from +x, 225° is the direction of v and the 180° sweep ends at u,
        // passing 315°, up-right toward the rocket, which rounds off the tongue's back.
        arcTo(
            rect = Rect(ax - r, ay - r, ax + r, ay + r),
            startAngleDegrees = 225f,
            sweepAngleDegrees = 180f,
            forceMoveTo = false,
        )
        close()
    }

    return Path().apply {
        fillType = PathFillType.EvenOdd
        // The outer tongue uses the full length with half sway. The inner one is smaller, 42% as
        // long and sways half as much; where it overlaps the outer, even-odd fill leaves the area
        // empty.
        drop(blob, limit, wave * 0.5f)
        drop(1.0f + 0.10f * flick, limit * (0.42f), wave * 0.25f)
    }
}
