/*
 * Appends tokens addressed to this session to the composer text.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** 收到属于本会话的文本时，把它接到输入框现有内容后面。 */
private class TermComposerCollector(
    private val session: String,
    private val textState: MutableState<String>,
) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        val (sess, token) = value
        if (sess == session) {
            // Trimming both before and after the join avoids doubled or stray spaces: "ls " plus
            // "-la" gives "ls -la", and empty text plus "x" gives "x".
            textState.value = (textState.value.trim() + " " + token).trim()
        }
    }
}
