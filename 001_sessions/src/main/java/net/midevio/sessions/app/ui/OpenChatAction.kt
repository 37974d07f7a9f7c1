/*
 * Writes the chat's name into the shared open state each time this no-argument action is invoked.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.core.PrincipalChat

/** Opens the given chat. */
internal class OpenChatAction(private val chat: PrincipalChat, private val open: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // Overwrites any name already held, so the state keeps only the latest one.
        open.value = chat.name
    }
}
