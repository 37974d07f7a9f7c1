package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import net.midevio.sessions.core.ChatLog
import net.midevio.sessions.core.ChatMessage

private fun ChatThreadLogCollector(
  log: ChatLog,
  messagesState: MutableState<List<ChatMessage>>,
  waitingState: MutableState<Boolean>,
) = FlowCollector<ChatMessage> { arrived ->
  if (log.add(arrived)) {
    messagesState.value = log.messages()
    // A reply that is not a status ping ends the wait.
    if (!arrived.fromKyle && !arrived.isStatusPing()) waitingState.value = false
  }
}
