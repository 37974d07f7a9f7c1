package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.core.PrincipalChat

/** Marks the given chat as waiting for a close confirmation. */
internal class ConfirmCloseAction(
    private val chat: PrincipalChat,
    private val confirmClose: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Only the name is stored; a later call replaces any pending confirmation.
        confirmClose.value = chat.name
    }
}
