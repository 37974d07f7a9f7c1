/*
 * Turns voice-send outcomes into this chat's problem and waiting states, and ignores outcomes that
 * belong to any other chat name.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import net.midevio.sessions.app.voice.PrincipalVoice
import net.midevio.sessions.core.PrincipalChat

/**
 * Delivered matches on session, while NothingHeard and Failed match on target. Any other outcome,
 * or one for another chat, falls to else and changes nothing.
 */
private fun ChatThreadVoiceCollector(
  chat: PrincipalChat,
  onProblem: (String, Throwable?) -> Unit,
  problemState: MutableState<String?>,
  waitingState: MutableState<Boolean>,
) = FlowCollector<PrincipalVoice.Outcome> { outcome ->
  when {
    // Delivered: clear any problem and wait for the reply.
    outcome is PrincipalVoice.Outcome.Delivered && outcome.session == chat.name -> {
      problemState.value = null
      waitingState.value = true
    }
    outcome is PrincipalVoice.Outcome.NothingHeard && outcome.target == chat.name ->
      problemState.value = "We did not hear anything. Try again, a little closer."
    outcome is PrincipalVoice.Outcome.Failed && outcome.target == chat.name -> {
      // Only the first part of plainProblem's result is shown. The Recordings note is added only
      // when outcome.saved is true.
      val reason = plainProblem(outcome.error).first
      problemState.value =
        if (outcome.saved)
          "$reason Your recording is saved in Recordings, so you can send it again."
        else reason
      onProblem("voice message", outcome.error)
    }
    else -> Unit
  }
}
