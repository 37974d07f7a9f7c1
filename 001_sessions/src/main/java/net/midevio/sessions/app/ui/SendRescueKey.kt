package net.midevio.sessions.app.ui

import net.midevio.sessions.core.TerminalSession

/**
 * Failures never reach the caller or any error state.
 */
internal suspend fun sendRescueKey(
    term: TerminalSession,
    key: String,
) {
    // Key presses are best-effort; a failed send is ignored.
    runCatching { term.key(key) }
}
