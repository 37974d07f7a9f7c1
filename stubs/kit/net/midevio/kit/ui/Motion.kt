// Stand-in for the kit's motion helpers (net.midevio.kit.ui: pulseAlpha, warmBreathe, loginPulse, spinDegrees),
// written from their callers: app/ui/SessionCard.kt, SessionCard.3.kt, SessionCard.8.kt, SessionCard.9.kt,
// app/ui/InputField.kt, app/ui/ChatMedia.kt, app/ui/AccountManagerScreen.kt, app/ui/LaunchFab.kt.
// Each returns the current value of an endless animation, to be used as an alpha or a rotation.
package net.midevio.kit.ui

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
fun pulseAlpha(periodMs: Int = 1200, min: Float = 0.35f): Float {
    val t = rememberInfiniteTransition(label = "pulseAlpha")
    val a by t.animateFloat(
        initialValue = 1f,
        targetValue = min,
        animationSpec = infiniteRepeatable(tween(periodMs / 2, easing = LinearEasing), RepeatMode.Reverse),
        label = "pulseAlpha",
    )
    return a
}

/** A slow, eased breathing alpha (0.45 ↔ 1 over 2.4 s): "recording", "waking". */
@Composable
fun warmBreathe(): Float {
    val t = rememberInfiniteTransition(label = "warmBreathe")
    val a by t.animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1200, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "warmBreathe",
    )
    return a
}

/** A quick attention pulse (0.3 ↔ 1 over 0.9 s) for a pending login. */
@Composable
fun loginPulse(): Float {
    val t = rememberInfiniteTransition(label = "loginPulse")
    val a by t.animateFloat(
        initialValue = 0.3f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(450, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "loginPulse",
    )
    return a
}

/** A rotation in degrees, 0 → 360 once every [periodMs], at constant speed. */
@Composable
fun spinDegrees(periodMs: Int): Float {
    val t = rememberInfiniteTransition(label = "spinDegrees")
    val d by t.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(periodMs, easing = LinearEasing), RepeatMode.Restart),
        label = "spinDegrees",
    )
    return d
}
