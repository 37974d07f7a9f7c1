/*
 * Submits text to the terminal session and reports any failure through sendError.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.core.TerminalSession

internal suspend fun sendRescueText(
    term: TerminalSession,
    text: String,
    sendError: MutableState<String?>,
) {
    val result = runCatching { term.submit(text) }
    // A success clears any earlier error, so the state shows only the latest send.
    sendError.value = if (result.isSuccess) null else "Failed to send to the server"
}
