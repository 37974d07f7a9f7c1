/*
 * Suspending callback that pushes the captured column and row counts to the terminal session;
 * anything thrown by resize reaches the caller.
 */
package net.midevio.sessions.app.ui

import kotlinx.coroutines.CoroutineScope
import net.midevio.sessions.core.TerminalSession

/** 把 cols/rows 同步给终端会话。 */
private class ResizeTerminal(
    private val term: TerminalSession,
    private val cols: Int,
    private val rows: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        term.resize(cols, rows)
    }
}
