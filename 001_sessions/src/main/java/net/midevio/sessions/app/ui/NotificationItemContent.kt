/*
 * Turns a list of notes into a composable item renderer indexed by position, drawing each note as
 * a NoteRow bound to the view model. Marking as read runs on the app-wide scope, while dismiss
 * runs on the coroutine scope passed in.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import kotlinx.coroutines.CoroutineScope

import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.Shortcuts
import net.midevio.sessions.core.Note

// one notification row: a tap marks it read, then opens its shortcut target or, failing that,
// its web link; dismiss removes it.
private class NotificationItemContent(
    private val items: List<Note>,
    private val scope: CoroutineScope,
    private val vm: SessionsViewModel,
    private val onClose: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) = scope.run {
        // The invoke parameter named scope hides the coroutine scope field, so the dismiss handler
        // below names the field through this@NotificationItemContent.
        val n = items[index]
        NoteRow(n, onClick = {
            if (!n.read) markRead(Platform.host.appScope, vm, setOf(n.id))
            val target = NoteRules.target(n)
            if (target == null) {
                // Links that do not start with http are ignored.
                n.link?.takeIf { it.startsWith("http") }?.let(Platform.host::openUrl)
            } else {
                onClose()
                Shortcuts.emit(target)
            }
        }, onDismiss = { dismiss(this@NotificationItemContent.scope, vm, setOf(n.id)) })
    }
}
