/*
 * Builds a header that collapses by a hidden fraction held in a HeaderHide controller.
 * rememberHeaderHide creates that controller on the composition's coroutine scope, with its hide
 * and reveal thresholds converted from dp to pixels. SlidingHeader reads the fraction during
 * layout, so the header shrinks and the content below takes the freed space.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

/**
 * remember(key) keeps one controller until key changes, so a later density change keeps the old
 * pixel thresholds.
 */
@Composable fun rememberHeaderHide(key: Any? = null): HeaderHide {
  val scope = rememberCoroutineScope()
  val density = androidx.compose.ui.platform.LocalDensity.current
  return remember(key) { HeaderHide(scope, with(density) { HeaderHide.HideAfter.toPx() }, with(density) { HeaderHide.RevealAfter.toPx() }) }
}

@Composable fun SlidingHeader(hide: net.midevio.sessions.app.ui.HeaderHide?, background: androidx.compose.ui.graphics.Color, content: @Composable () -> Unit) {
  Column(
    modifier = Modifier.fillMaxWidth().clipToBounds()
      // Measure at full height, then report a shrunken height and shift the content up by the hidden fraction.
      .layout(remember<MeasureScope.(Measurable, Constraints) -> MeasureResult>(hide) { { m, c ->
        val p = m.measure(c.copy(minHeight = 0, maxHeight = Int.MAX_VALUE))
        // With no controller the fraction is 0 and the header keeps its full height.
        val f = hide?.hidden?.value ?: 0f
        // For example, a 200 px header at fraction 0.25 reports 150 px.
        val h = (p.height * (1f - f)).roundToInt()
        // Placing at y = -50 keeps the bottom 150 px visible, and clipToBounds cuts off the top.
        layout(p.width, h) { p.place(0, -(p.height * f).roundToInt()) }
      } })
      .background(background).statusBarsPadding()
  ) { content() }
}
