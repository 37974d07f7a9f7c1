package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Extra bottom inset reserved for a floating action button; 0.dp by default. */
val LocalFabInset: ProvidableCompositionLocal<Dp> = compositionLocalOf { 0.dp }

/** Automatic scale factor for the given viewport size; currently always 1.0. */
fun autoScale(widthDp: Float, heightDp: Float): Float {
    return 1.0f
}

/**
 * Wrap [content] in a Density override whose `density` is multiplied by the auto-scale factor
 * and the user's UI zoom, so every `.dp` inside the content scales in proportion.
 */
@Composable
fun AdaptiveScale(content: @Composable () -> Unit) {
    val zoom by UiZoom.zoom.collectAsStateWithLifecycle()
    // maxWidth and maxHeight are measured with the unscaled base density, before the override
    // applies.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val base = LocalDensity.current
        // With autoScale at 1.0, zoom 1.5 and a base density of 2.0, the provided density is 3.0,
        // so 10.dp draws as 30 px.
        val scale = autoScale(maxWidth.value, maxHeight.value) * zoom
        // fontScale is kept, but sp sizes also scale, because sp converts through the multiplied
        // density.
        CompositionLocalProvider(
            // Multiply the base density so we respect any Android "Display Size"
            // settings (accessibility); zoom only scales from there.
            LocalDensity provides Density(
                density = base.density * scale,
                fontScale = base.fontScale,
            ),
            content = { content() },
        )
    }
}
