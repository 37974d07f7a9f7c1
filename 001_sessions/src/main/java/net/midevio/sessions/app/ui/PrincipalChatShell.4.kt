/*
 * Renders one principal chat as a screen: a header with Back, a live message list, inline problem
 * and progress lines, staged attachments, and a composer. All remembered state except the list
 * scroll is keyed on chat.name, so switching chats starts from a fresh ChatLog and an empty
 * composer. Incoming messages flow from principalChatMessages into the ChatLog and then into the
 * messages state that the LazyColumn draws. Sending calls sendPrincipalMessageAndWait with the
 * trimmed text and the staged files. Dictation runs through the shared PrincipalVoice object,
 * whose per-chat phase picks the mic's look and the busy text.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.voice.PrincipalVoice
import net.midevio.sessions.core.ChatLog
import net.midevio.sessions.core.PrincipalApi
import net.midevio.sessions.core.PrincipalAttachment
import net.midevio.sessions.core.PrincipalChat
import net.midevio.sessions.core.PrincipalSendOutcome
import net.midevio.sessions.core.principalChatMessages

// ChatThread, the chat screen: its remembered state, its effects,
// and its header, message list, input row and send or voice controls.
@Composable
private fun ChatThread(
  api: PrincipalApi,
  chat: PrincipalChat,
  title: String,
  canWrite: Boolean,
  onBack: () -> Unit,
  onProblem: (String, Throwable?) -> Unit,
) {
  val scope = rememberCoroutineScope()
  val clipboard = LocalClipboardManager.current
  // One ChatLog per chat. messages holds the result of log.messages() and is reassigned after
  // every receive, so the list recomposes.
  val log = remember(chat.name) { ChatLog() }
  val messages = remember(chat.name) { mutableStateOf(log.messages()) }
  val typed = remember(chat.name) { mutableStateOf("") }
  // True from a Send tap until the send outcome or the next streamed message. While it is true,
  // the thinking indicator shows and the empty-chat prompt is hidden.
  val waiting = remember(chat.name) { mutableStateOf(false) }
  // A single inline problem line. Typing, picking files, starting dictation and sending each clear
  // it.
  val problem = remember(chat.name) { mutableStateOf<String?>(null) }
  // Unlike the state above, this is not keyed on chat.name.
  val listState = rememberLazyListState()
  // Files staged in the composer before Send.
  val staged = remember(chat.name) { mutableStateOf<List<PrincipalAttachment>>(emptyList()) }
  // True while one pick's uploads run. It disables Attach, dims its icon and shows "Adding your
  // file…".
  val uploading = remember(chat.name) { mutableStateOf(false) }
  // Voice: what the hold-to-talk button is doing, per chat.
  val phases by PrincipalVoice.phases.collectAsState()
  // Null when PrincipalVoice has no phase for this chat. The mic then shows in teal and is
  // enabled.
  val voice = phases[chat.name]

  // Voice outcomes for this chat; a failure is surfaced here.
  LaunchedEffect(chat.name) {
    // This collects outcomes for every chat and keeps only this chat's failures. Outcomes without
    // a failure are ignored here.
    PrincipalVoice.outcomes.collect { outcome ->
      if (outcome.chatName == chat.name && outcome.failure != null) {
        problem.value = outcome.failure
        waiting.value = false
      }
    }
  }

  // The system file picker: pick, then upload each file and stage it.
  val pickFiles = rememberFilePicker { files ->
    if (files.isNotEmpty()) {
      problem.value = null
      // Files upload one after another. A failure stops the rest of the pick, but files already
      // staged stay staged.
      scope.launch {
        uploading.value = true
        try {
          for (file in files) {
            val uploaded = api.uploadFile(chat.name, file.bytes, file.name)
            val attachment = PrincipalAttachment(uploaded.ref, uploaded.name, uploaded.size)
            // Staging is deduplicated by ref, so an upload that returns a ref already staged adds
            // nothing.
            if (staged.value.none { it.ref == attachment.ref }) {
              staged.value = staged.value + attachment
            }
          }
        } catch (failure: Throwable) {
          // Cancellation is rethrown rather than reported, so leaving the screen, which cancels
          // the remembered scope, shows no upload error.
          if (failure is CancellationException) throw failure
          onProblem("Couldn't upload that file. Try again.", failure)
        } finally {
          // This runs on success, failure and cancellation alike, so Attach is re-enabled.
          uploading.value = false
        }
      }
    }
  }

  // Live, append-only message stream. `after` carries the newest-at cursor, or null before any message.
  LaunchedEffect(chat.name) {
    // The cursor is passed as a lambda, so each read sees the log's current newestAt. takeIf turns
    // 0 or less into null: newestAt 0 gives null, and newestAt 42 gives 42.
    api.principalChatMessages(chat.name, { log.newestAt.takeIf { it > 0 } }).collect { message ->
      log.receive(message)
      messages.value = log.messages()
      // Any streamed message counts as the end of waiting.
      waiting.value = false
    }
  }

  // Keep the newest message in view.
  LaunchedEffect(messages.value.size) {
    // This re-runs only when the message count changes. With 5 messages it scrolls to index 4, the
    // last message, not the thinking indicator that follows it.
    if (messages.value.isNotEmpty()) {
      listState.animateScrollToItem(messages.value.size - 1)
    }
  }

  // Whitespace-only text does not count. One staged file is enough to send.
  val canSend = typed.value.isNotBlank() || staged.value.isNotEmpty()

  Column(
    modifier = Modifier.fillMaxSize().background(Seq1.stone900).imePadding().testTag("chat-thread"),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Header: Back, then the title.
    Row(
      modifier = Modifier.statusBarsPadding().fillMaxWidth().padding(start = 8.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
    ) {
      Icon(
        Ic.left,
        contentDescription = "Back to your chats",
        modifier =
          Modifier.size(40.dp)
            .clickable { onBack() }
            .padding(10.dp)
            .testTag("chat-thread-back"),
        tint = Seq1.display(0.5f),
      )
      Text(
        title,
        style = mono(13, FontWeight.Bold),
        color = Seq1.display(0.85f),
        maxLines = 1,
        modifier = Modifier.weight(1f).testTag("chat-thread-title"),
      )
    }
    // A 1dp divider, because min and max height are equal.
    Box(modifier = Modifier.fillMaxWidth().background(Seq1.display(0.1f)).heightIn(min = 1.dp, max = 1.dp))

    // The conversation, capped to a readable width.
    Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopCenter) {
      // The prompt sits behind the LazyColumn in the same Box, and only when nothing is pending.
      if (messages.value.isEmpty() && !waiting.value) {
        Text(
          "Say hello to get started.",
          style = mono(12),
          color = Seq1.display(0.5f),
          modifier = Modifier.padding(24.dp).testTag("chat-thread-empty"),
        )
      }
      LazyColumn(
        modifier = Modifier.widthIn(max = 900.dp).fillMaxWidth(),
        state = listState,
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // Keys come from sequence, so each sequence must be unique in the list, as LazyColumn
        // requires unique keys.
        items(messages.value, key = { it.sequence }) { message ->
          MessageBlock(message, clipboard)
        }
        if (waiting.value) {
          item { ThinkingIndicator() }
        }
      }
    }

    // The current problem, if any.
    problem.value?.let {
      Text(
        it,
        style = mono(12),
        color = Seq1.amber300,
        modifier =
          Modifier.fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .testTag("chat-thread-problem"),
      )
    }

    // What is in progress: dictation or an upload.
    val busyText =
      when {
        // Voice phases take priority over an upload. If both are active, only the voice text
        // shows.
        voice == PrincipalVoice.Phase.RECORDING -> "Listening… let go to send."
        voice == PrincipalVoice.Phase.SENDING -> "Writing down what you said…"
        uploading.value -> "Adding your file…"
        else -> null
      }
    if (busyText != null) {
      Text(
        busyText,
        style = mono(12),
        color = Seq1.teal,
        modifier =
          Modifier.fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .testTag("chat-thread-busy"),
      )
    }

    // The files staged for the next message, each removable before sending.
    for (file in staged.value) {
      Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp).testTag("chat-thread-staged"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
      ) {
        Icon(Ic.attach, contentDescription = null, modifier = Modifier.size(16.dp), tint = Seq1.display(0.5f))
        Spacer(Modifier.width(6.dp))
        Text(file.name + " · " + humanSize(file.size), style = mono(11), color = Seq1.display(0.75f), maxLines = 1, modifier = Modifier.weight(1f))
        Icon(
          Ic.x,
          contentDescription = "Remove this file",
          modifier = Modifier.size(36.dp).clickable { staged.value = staged.value.filterNot { it.ref == file.ref } }.padding(10.dp),
          tint = Seq1.display(0.45f),
        )
      }
    }

    // Composer: attach, a message field, and one action that changes shape.
    Row(
      modifier = Modifier.navigationBarsPadding().fillMaxWidth().padding(12.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      if (canWrite) {
        Icon(
          Ic.attach,
          contentDescription = "Attach a file",
          modifier =
            Modifier.size(44.dp)
              .clickable(enabled = !uploading.value && staged.value.size < 10) { pickFiles() }
              .padding(10.dp)
              .testTag("chat-thread-attach"),
          tint = if (uploading.value) Seq1.display(0.3f) else Seq1.display(0.55f),
        )
      }
      Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
        PField(
          value = typed.value,
          onChange = { value ->
            typed.value = value
            if (problem.value != null) problem.value = null
          },
          label = "Write a message",
          tag = "chat-thread-input",
          singleLine = false,
        )
      }

      // With no text and nothing attached (and where you can write), the action is the
      // microphone; anything to send turns it into Send.
      if (canWrite && !canSend) {
        // The mic toggles. While recording, a tap stops; otherwise a tap clears the problem and
        // starts recording. It is disabled during SENDING.
        val recording = voice == PrincipalVoice.Phase.RECORDING
        Icon(
          Ic.mic,
          contentDescription = if (recording) "Stop and send" else "Say a message",
          modifier =
            Modifier.size(44.dp)
              .clickable(enabled = voice != PrincipalVoice.Phase.SENDING) {
                if (recording) {
                  PrincipalVoice.stop()
                } else {
                  problem.value = null
                  PrincipalVoice.record(api, chat)
                }
              }
              .padding(10.dp)
              .testTag("chat-thread-mic"),
          tint =
            when {
              recording -> Seq1.red400
              // Any other non-null phase, such as SENDING, is dimmed.
              voice != null -> Seq1.display(0.3f)
              else -> Seq1.teal
            },
        )
      } else {
        Icon(
          Ic.send,
          contentDescription = "Send",
          modifier =
            Modifier.size(44.dp)
              .clickable(enabled = canSend) {
                val content = typed.value.trim()
                val carried = staged.value
                // An attachment with no words still names each file so the agent has context.
                val text = if (content.isBlank() && carried.isNotEmpty()) {
                  "I've attached " + carried.joinToString(", ") { it.name }
                } else {
                  content
                }
                // The composer is cleared before the network call. canSend becomes false and the
                // action turns back into the mic, while carried keeps the files for this send.
                typed.value = ""
                staged.value = emptyList()
                problem.value = null
                waiting.value = true
                scope.launch {
                  // Send and wait for the outcome; a reply, if any, arrives through the message stream.
                  try {
                    // Silence and Failed set the problem line, and a blank Failed reason falls
                    // back to a default. Sent clears waiting, and the finally block clears it in
                    // every case.
                    when (val outcome = api.sendPrincipalMessageAndWait(chat.name, text, carried)) {
                      is PrincipalSendOutcome.Silence ->
                        // No named agent answered in time.
                        problem.value = "No Claude Code session of yours answered in time. Open Claude Code, then ask again."
                      is PrincipalSendOutcome.Failed ->
                        problem.value = outcome.reason.ifBlank { "Your answer didn't arrive. Try again." }
                      is PrincipalSendOutcome.Sent -> waiting.value = false // a reply, if any, streams in
                    }
                  } catch (failure: Throwable) {
                    // Cancellation propagates. Other errors go to onProblem instead of the inline
                    // problem line.
                    if (failure is CancellationException) throw failure
                    onProblem("Your message didn't send. Try again.", failure)
                  } finally {
                    waiting.value = false
                  }
                }
              }
              .padding(10.dp)
              .testTag("chat-thread-send"),
          tint = if (canSend) Seq1.teal else Seq1.display(0.3f),
        )
      }
    }
  }
}
