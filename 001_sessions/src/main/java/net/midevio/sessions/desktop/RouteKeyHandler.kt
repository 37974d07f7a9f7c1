package net.midevio.sessions.desktop

import androidx.compose.ui.input.key.KeyEvent

/** Routes desktop key events into the key handler. */
internal object RouteKeyHandler : (KeyEvent) -> Boolean {
    /**
     * Returns routeKey's result, where true marks the key event as consumed.
     */
    operator override fun invoke(event: KeyEvent): Boolean = routeKey(event)
}
