/*
 * Sends one key to the terminal session as a suspending callback.
 */
package net.midevio.sessions.app.ui

import kotlinx.coroutines.CoroutineScope
import net.midevio.sessions.core.TerminalSession

/** 发送单个按键，失败时忽略。 */
private class KeySender(
    private val term: TerminalSession,
    private val key: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The Result is dropped, so the caller never sees a failure.
        scope.runCatching { term.key(key) }
    }
}
