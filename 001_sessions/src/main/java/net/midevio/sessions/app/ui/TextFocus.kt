/*
 * Counts focused text fields app-wide: tracksTextFocus adds one when its field gains focus and
 * subtracts one when it loses focus or leaves composition, and inTextField is true while the count
 * is positive.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged

/**
 * App-wide counter of focused text fields. The count never drops below zero.
 */
object TextFocus {
    private var focused = 0

    val inTextField: Boolean get() = synchronized(this) { focused > 0 }

    internal fun change(delta: Int) =
        synchronized(this) { focused = (focused + delta).coerceAtLeast(0) }
}

fun Modifier.tracksTextFocus(): Modifier = composed {
    val focused = remember { FocusFlag() }
    DisposableEffect(Unit) {
        // Gives back a count still held at disposal, so a field removed while focused doesn't
        // leave the counter raised.
        onDispose {
            if (focused.on) {
                focused.on = false
                TextFocus.change(-1)
            }
        }
    }
    onFocusChanged {
        if (it.isFocused != focused.on) {
            focused.on = it.isFocused
            TextFocus.change(if (focused.on) 1 else -1)
        }
    }
}
