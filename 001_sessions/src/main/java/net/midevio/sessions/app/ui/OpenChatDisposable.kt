package net.midevio.sessions.app.ui

import androidx.compose.runtime.DisposableEffectResult
import net.midevio.sessions.app.Shortcuts

// Clears the shortcut's open-chat target if it still points at this session.
internal class OpenChatDisposable(private val session: String) : DisposableEffectResult {
    override fun dispose() {
        // The check keeps a newer session's target from being cleared when this one is disposed.
        if (Shortcuts.openChat.value == session) Shortcuts.openChat.value = null
    }
}
