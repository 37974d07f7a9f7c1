package net.midevio.sessions.app.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isSecondaryPressed

/**
 * The "open the reactions sheet" gesture on a handle: a **right-click** on a
 * mouse, or a **long-press** on a touch screen.
 *
 * Mouse: a secondary press opens it. Touch: opens if the finger is held past the
 * platform long-press timeout while staying within touch slop, or is released
 * within slop only after that timeout. Moving past slop, losing the pointer, or
 * lifting early drops it.
 */
internal suspend fun AwaitPointerEventScope.awaitReactionGesture(onOpen: () -> Unit) {
    // Initial pass sees each event before descendants handle it.
    val first = awaitPointerEvent(PointerEventPass.Initial)
    if (first.type != PointerEventType.Press) return
    // Only this first pointer is followed; others are ignored by id.
    val down = first.changes.firstOrNull() ?: return

    if (down.type == PointerType.Mouse) {
        // Every mouse press ends here; holding the primary button never opens.
        if (first.buttons.isSecondaryPressed) onOpen()
        return
    }

    val holdTimeout = viewConfiguration.longPressTimeoutMillis
    var released = false
    var dropped = false
    val held = withTimeoutOrNull(holdTimeout) {
        while (!released && !dropped) {
            val ev = awaitPointerEvent(PointerEventPass.Initial)
            val c = ev.changes.firstOrNull { it.id == down.id }
            // Slop is measured from the down position, so slow drift accumulates.
            if (c == null || (c.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                dropped = true  // moved past slop (or this pointer id vanished) — not a long-press
            } else if (!c.pressed) {
                // E.g. down at 1000 ms, 500 ms timeout: lift at 1500 opens, at 1499 drops.
                if (c.uptimeMillis - down.uptimeMillis >= holdTimeout) released = true
                else dropped = true  // finger lifted before the hold completed
            }
        }
    }
    // A timeout (null) means the finger was still held in place when the hold completed.
    if ((held == null || released) && !dropped) onOpen()
}
