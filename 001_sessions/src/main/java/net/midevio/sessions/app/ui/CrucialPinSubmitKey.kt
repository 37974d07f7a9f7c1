/*
 * Key handler that, on Enter or numpad Enter, passes onSubmit and the pin state to
 * crucialPinEntrySubmit and reports the event as consumed.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class CrucialPinSubmitKey(
    private val onSubmit: (String) -> Unit,
    private val pin: MutableState<String>,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down triggers submission, so one press submits once and not again on key-up;
        // unconsumed events return false.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.Enter, Key.NumPadEnter -> {
                crucialPinEntrySubmit(onSubmit, pin)
                true
            }
            else -> false
        }
    }
}
