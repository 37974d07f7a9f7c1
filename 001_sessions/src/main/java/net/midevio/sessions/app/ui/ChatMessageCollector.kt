package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.ChatLog
import net.midevio.sessions.core.ChatMessage

// Adds each incoming message to the log; if it was new, updates the UI state and, when an
// instance is known, saves a snapshot of the log to the cache.
internal class ChatMessageCollector(
    private val log: ChatLog,
    private val instance: String?,
    private val app: AppHost,
    private val session: String,
    private val connectedOnce: MutableState<Boolean>,
    private val messages: MutableState<List<ChatMessage>>,
    private val readUpTo: MutableLongState,
) : FlowCollector<ChatMessage> {
    override suspend fun emit(m: ChatMessage) {
        // Set on every emission, duplicates included, so any delivered message marks the chat as
        // connected.
        connectedOnce.value = true
        // When add reports the message as not new, no state update or cache write happens.
        if (log.add(m)) {
            messages.value = log.messages()
            readUpTo.longValue = log.readUpTo
            // Skipped while instance is null; the UI state above is still updated.
            if (instance != null) app.cache.saveChat(session, instance, log.snapshot())
        }
    }
}
