/*
 * Copy action for a pending outgoing message: each call passes its text, the scope and the toast
 * state to copyBubble.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.midevio.sessions.app.PendingChat

internal class CopyPendingBubbleAction(
    private val p: PendingChat,
    private val scope: CoroutineScope,
    private val copiedToast: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        copyBubble(scope, copiedToast, p.text)
    }
}
