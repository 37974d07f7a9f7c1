package net.midevio.sessions.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.SessionsViewModel

/** Marks the receiver as [region]: gaining focus or being pressed makes it the active
 *  region. */
@Composable
internal fun Modifier.marksRegion(region: () -> Region): Modifier {
    // Both the focus callback and the pointerInput(Unit) loop outlive recomposition, so they read
    // the newest region lambda through this without restarting.
    val latest = rememberUpdatedState(region)
    return this
        .onFocusEvent { if (it.hasFocus) ActiveRegion.region.value = latest.value() }
        // A press marks the region too, even when focus doesn't move.
        .pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    // The Initial pass sees a press before child elements can consume it. The
                    // event is left unconsumed, so children still get it.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    if (event.type == PointerEventType.Press) ActiveRegion.region.value = latest.value()
                }
            }
        }
}

/** The region whose content is on show. */
internal fun currentRegion(vm: SessionsViewModel): Region {
    val scope = vm.selected.value
    val showsChat = scope != null && vm.showsChat(scope)
    return when {
        // In the narrow layout only the overlay shows chat or terminal. Without it, the list is on
        // show.
        !ActiveRegion.wide -> when {
            scope == null || !vm.overlay.value -> Region.LIST
            showsChat -> Region.CHAT
            else -> Region.TERMINAL
        }
        scope == null -> Region.LIST
        vm.fullscreen.value -> Region.TERMINAL
        // Outside the tri layout, any region other than the list follows the selected
        // scope's surface.
        !ActiveRegion.tri && ActiveRegion.region.value != Region.LIST ->
            if (showsChat) Region.CHAT else Region.TERMINAL
        else -> ActiveRegion.region.value
    }
}

/** Peak alpha of the transient pane flash. */
const val PaneFlashPeak = 0.3f

/** The flash driver without the border. Idle holds the [Animatable] at 0.0f with no work
 *  queued. */
@Composable
internal fun rememberPaneFlash(active: Boolean): State<Float> {
    val flash = remember { Animatable(0f) }
    var first by remember { mutableStateOf(true) }
    LaunchedEffect(active) {
        // Every regain of activity flashes; only the initial composition stays quiet.
        if (active && !first) flash.snapTo(PaneFlashPeak).also { flash.animateTo(0f, tween(650)) }
        else flash.snapTo(0f)
        // This is cleared only after the first run, so the first composition snaps to 0 even when
        // it starts active.
        first = false
    }
    return flash.asState()
}

/** Fades a teal frame around the active pane. Colour-only: no layout. The top and bottom
 *  edges are always drawn, the side edges only where [left] / [right] ask for them. Drawn
 *  only while the flash is visible. */
internal fun Modifier.paneFrame(
    flash: State<Float>,
    left: Boolean = false,
    right: Boolean = false,
): Modifier = drawWithContent {
    drawContent()
    val a = flash.value
    if (a <= 0f) return@drawWithContent
    val c = Seq1.teal.copy(alpha = a)
    val stroke = 1.dp.toPx()
    // Half a stroke in keeps each line fully inside the bounds instead of half clipped.
    val inset = stroke / 2
    drawLine(c, Offset(0f, inset), Offset(size.width, inset), strokeWidth = stroke)
    drawLine(c, Offset(0f, size.height - inset), Offset(size.width, size.height - inset), strokeWidth = stroke)
    if (left) drawLine(c, Offset(inset, 0f), Offset(inset, size.height), strokeWidth = stroke)
    if (right) drawLine(c, Offset(size.width - inset, 0f), Offset(size.width - inset, size.height), strokeWidth = stroke)
}

/** Divider colour between two panes: the 0.10f display line at rest, teal at 30% alpha as
 *  the stronger of the two flashes ([a], [b]) nears [PaneFlashPeak]. */
internal fun dividerColour(a: Float, b: Float): Color {
    // A flash of 0.15f gives fraction 0.5, halfway between the colours. Values above the peak
    // clamp to 1.
    return lerp(
        Seq1.display(0.10f),
        Seq1.teal.copy(alpha = 0.3f),
        (maxOf(a, b) / PaneFlashPeak).coerceIn(0f, 1f),
    )
}
