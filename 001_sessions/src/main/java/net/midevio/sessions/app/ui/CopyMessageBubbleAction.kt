/*
 * Turns one chat message into a no-argument action that, on each call, hands its text with the
 * given scope and toast state to copyBubble.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.midevio.sessions.core.ChatMessage

internal class CopyMessageBubbleAction(
    private val m: ChatMessage,
    private val scope: CoroutineScope,
    private val copiedToast: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        copyBubble(
            scope,
            copiedToast,
            m.text,
        )
    }
}
