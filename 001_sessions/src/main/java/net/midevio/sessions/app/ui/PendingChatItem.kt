package net.midevio.sessions.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import net.midevio.sessions.app.PendingChat

// Shows a pending outgoing message as an outbound bubble; the settled flag is captured once
// when the item first composes.
internal class PendingChatItem(
    private val items: List<Any>,
    private val scope: CoroutineScope,
    private val copiedToast: MutableState<Boolean>,
    private val settled: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws ClassCastException if the entry at index is not a PendingChat.
        val p = items[index] as PendingChat
        // The copy action is rebuilt only when scope or p changes; createdAt / 1000 truncates,
        // e.g. 1999 gives 1.
        Bubble(
            p.text,
            true,
            p.createdAt / 1000,
            null,
            remember(scope, p) { CopyPendingBubbleAction(p, scope, copiedToast) },
            remember { settled.value },
        )
    }
}
