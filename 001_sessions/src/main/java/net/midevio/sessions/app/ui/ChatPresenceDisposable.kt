package net.midevio.sessions.app.ui

import androidx.compose.runtime.DisposableEffectResult

// Unregisters this session's at-present callback on dispose.
internal class ChatPresenceDisposable(
    private val session: String,
    private val atPresent: () -> Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        // Unregisters by session together with the exact callback given at construction.
        ChatAtPresent.unregister(session, atPresent)
    }
}
