/*
 * Adapts headerMenuKey into a key-event function object, binding a fixed index and entry list to
 * every call.
 */
package net.midevio.sessions.app.ui

import androidx.compose.ui.input.key.KeyEvent

/** Named (non-lambda) handler for [headerMenuKey]. */
private class HeaderMenuKeyHandler(
    private val at: Int,
    private val entries: List<HeaderMenuEntry>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent) = headerMenuKey(at, entries, e)
}
