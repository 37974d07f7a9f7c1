package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1

/** Width of the draggable hit zone — wider than the drawn line, for an easy grab target. */
private val GrabWidth = 9.dp

/**
 * The thin draggable line between two panes. [onDrag] receives the horizontal delta in *raw pixels*
 * (the caller applies its own scale); [onDone] fires once when a drag ends or is cancelled;
 * [onReset] fires on a double-tap.
 */
@Composable
fun PaneDivider(
    color: Color,
    onDrag: (Float) -> Unit,
    onDone: () -> Unit,
    onReset: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read the latest callbacks from inside the (stable-keyed) pointer-input loops below, so each
    // pan event acts on the *current* composition's state rather than a stale capture.
    val dragState = rememberUpdatedState(onDrag)
    val doneState = rememberUpdatedState(onDone)
    val resetState = rememberUpdatedState(onReset)

    // Hover/drag give real feedback: the line widens and goes solid on hover or mid-drag, and the
    // cursor flips to the resize arrows. The hit zone carries hover, cursor and gesture handling;
    // the drawn line is centred inside it.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Tracked apart from hover because the pointer can leave the hit zone mid-drag. The line stays
    // highlighted until the drag ends.
    var dragging by remember { mutableStateOf(false) }

    // Tap and drag detection sit in separate pointerInput blocks keyed on Unit, so neither loop
    // restarts on recomposition. That is why callbacks are read through the updated-state holders.
    Box(
        modifier.width(GrabWidth).fillMaxHeight().hoverable(interactionSource).resizeCursor()
            .pointerInput(Unit) { detectTapGestures(onDoubleTap = { resetState.value() }) }
            .pointerInput(Unit) {
                // Each delta is consumed so enclosing drag or scroll handlers don't also act on
                // it. End and cancel both clear dragging and call onDone, so it fires once however
                // the drag stops.
                detectHorizontalDragGestures(
                    onDragStart = { dragging = true },
                    onHorizontalDrag = { change, amount -> change.consume(); dragState.value(amount) },
                    onDragEnd = { dragging = false; doneState.value() },
                    onDragCancel = { dragging = false; doneState.value() },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // The drawn line is 1dp at rest and 2dp when highlighted, centred in the 9dp zone, leaving
        // 4dp of grab space either side at rest.
        Box(
            Modifier.width(if (hovered || dragging) 2.dp else 1.dp)
                .fillMaxHeight()
                .background(if (hovered || dragging) Seq1.teal(0.6f) else color),
        )
    }
}
