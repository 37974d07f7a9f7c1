package net.midevio.sessions.app.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import net.midevio.sessions.core.ChatMessage

/** Copies the message's whole text to the clipboard. */
private fun copyMessageClick(
  clipboard: ClipboardManager,
  message: ChatMessage,
): () -> Unit = {
  clipboard.setText(AnnotatedString(message.text))
}
