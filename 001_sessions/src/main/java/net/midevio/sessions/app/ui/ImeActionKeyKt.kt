package net.midevio.sessions.app.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Hardware-keyboard Enter policy for the composer. A plain Enter press dispatches [send] and
 * returns `true`; Shift+Enter sets [SendOnEnter.allowNewline] and returns `false` so the newline
 * is inserted. Any other event, or an Enter that is not from a hardware key, returns `false`.
 */
internal fun enterKey(
    event: KeyEvent,
    enter: SendOnEnter,
    send: () -> Unit,
): Boolean {
    // Acting only on key-down keeps one press from sending twice.
    if (event.type != KeyEventType.KeyDown) return false
    if (event.key != Key.Enter && event.key != Key.NumPadEnter) return false
    // Only physical keyboards are handled here.
    if (!event.isHardwareKey) return false
    if (event.isShiftPressed) {
        // Let the upcoming "\n" through the newline guard.
        enter.allowNewline = true
        return false
    }
    // Returning true consumes the press, so no newline reaches the text.
    send()
    return true
}
