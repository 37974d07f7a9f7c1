/*
 * Forwards a resize to the terminal only while connected; a resize made while disconnected is
 * dropped here.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.State
import net.midevio.sessions.core.TerminalSession

internal fun resizeTerminalIfConnected(
    term: TerminalSession,
    cols: Int,
    rows: Int,
    connected: State<Boolean>,
) {
    if (connected.value) term.resize(cols, rows)
}
