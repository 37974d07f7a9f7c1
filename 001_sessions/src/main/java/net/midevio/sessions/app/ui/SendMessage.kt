/*
 * Suspending callback that submits text to the terminal and records the outcome in a shared error
 * state the UI can read.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.midevio.sessions.core.TerminalSession

/** 提交文本；成功时清除发送错误，失败时设置错误提示。 */
private class SendMessage(
    private val term: TerminalSession,
    private val text: String,
    private val sendError: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Anything thrown by submit becomes a failed Result instead of escaping.
        val result = scope.runCatching { term.submit(text) }
        sendError.value = if (result.isSuccess) null else "Failed to send message"
    }
}
