/*
 * Watches pointer events without end and, on each press, writes which modifier keys were held into
 * two shared flags that keep their value until the next press.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed

// On every press, remember whether Cmd/Ctrl or Shift was held.
private suspend fun AwaitPointerEventScope.trackPickKeys(
    pickModifier: MutableState<Boolean>,
    pickTerminal: MutableState<Boolean>,
) {
    while (true) {
        // The Initial pass sees each event before child handlers, and nothing here consumes it, so
        // taps still reach them.
        val e = awaitPointerEvent(PointerEventPass.Initial)
        if (e.type == PointerEventType.Press) {
            pickModifier.value = e.keyboardModifiers.isMetaPressed || e.keyboardModifiers.isCtrlPressed
            pickTerminal.value = e.keyboardModifiers.isShiftPressed
        }
    }
}
