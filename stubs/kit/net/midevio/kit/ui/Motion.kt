// Stand-in for the kit's motion helpers (net.midevio.kit.ui: pulseAlpha, warmBreathe, loginPulse, spinDegrees),
// written from their callers: app/ui/SessionCard.kt, SessionCardHandlers.kt,
// app/ui/InputField.kt, app/ui/ChatMedia.kt, app/ui/AccountManagerScreen.kt, app/ui/LaunchFab.kt.
// Each returns the current value of an endless animation, to be used as an alpha or a rotation.
package net.midevio.kit.ui

import androidx.compose.animation.core.DurationBasedAnimationSpec
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue

/** An alpha going 1 → [min] → 1 once every [periodMs]. */
@Composable
fun pulseAlpha(periodMs: Int = 1200, min: Float = 0.35f): Float =
    swing("pulseAlpha", 1f, min, tween(periodMs / 2, easing = LinearEasing), RepeatMode.Reverse)

/** A slow, eased breathing alpha (0.45 ↔ 1 over 2.4 s): "recording", "waking". */
@Composable
fun warmBreathe(): Float =
    swing("warmBreathe", 0.45f, 1f, tween(1200, easing = FastOutSlowInEasing), RepeatMode.Reverse)

/** A quick attention pulse (0.3 ↔ 1 over 0.9 s) for a pending login. */
@Composable
fun loginPulse(): Float =
    swing("loginPulse", 0.3f, 1f, tween(450, easing = FastOutSlowInEasing), RepeatMode.Reverse)

/** A rotation in degrees, 0 → 360 once every [periodMs], at constant speed. */
@Composable
fun spinDegrees(periodMs: Int): Float =
    swing("spinDegrees", 0f, 360f, tween(periodMs, easing = LinearEasing), RepeatMode.Restart)

/** The current value of an endless animation from [from] to [to]. */
@Composable
private fun swing(label: String, from: Float, to: Float, step: DurationBasedAnimationSpec<Float>, mode: RepeatMode): Float {
    val t = rememberInfiniteTransition(label = label)
    val v by t.animateFloat(from, to, infiniteRepeatable(step, mode), label = label)
    return v
}
