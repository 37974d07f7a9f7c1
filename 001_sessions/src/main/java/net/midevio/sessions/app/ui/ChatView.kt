package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.kit.core.Markdown
import net.midevio.kit.core.MdBlock
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.ChatOutbox
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.Shortcuts
import net.midevio.sessions.app.voice.VoiceActions
import net.midevio.sessions.core.ChatLog
import net.midevio.sessions.core.ChatMessage
import net.midevio.sessions.core.Reactions
import net.midevio.sessions.core.chatMessages

/** How long a freshly arrived message ignores taps. */
private const val COOLDOWN_MS = 1_200L

private val ChatInputPalette = InputPalette(
    Seq1.display(0.92f),
    Seq1.teal,
    Seq1.display(0.15f),
    Seq1.display(0.35f),
    Seq1.display(0.55f),
)

/**
 * The chat of one session: its messages (the instance's cached log at once, then the live
 * /api/session-chat-stream), outbox entries not yet in the log as pending bubbles, answered
 * question markers, the pending question card, and the composer, whose send is queued through
 * [ChatOutbox]. Attachments (picked, dropped or ⌘V-pasted images) are uploaded first and sent as
 * markdown links.
 */
@Composable
fun ChatView(
    vm: SessionsViewModel,
    session: String,
    fullscreen: Boolean,
    onBack: () -> Unit,
    // Defaults keep the standalone form.
    showHeader: Boolean = true,
    headerExtra: (@Composable () -> Unit)? = null,
) {
    val frame by vm.state.collectAsStateWithLifecycle()
    val entry = stickyEntry(session, frame)
    val inst = entry?.instanceId
    // Re-key the body per session and instance so a relaunched session starts a fresh log.
    key(session, inst) {
        ChatBody(vm, session, inst, entry?.generation, fullscreen, onBack, showHeader, headerExtra)
    }
}

@Composable
private fun ChatBody(
    vm: SessionsViewModel,
    session: String,
    instance: String?,
    generation: Long?,
    fullscreen: Boolean,
    onBack: () -> Unit,
    showHeader: Boolean,
    headerExtra: (@Composable () -> Unit)?,
) {
    val app = Platform.host
    val frame by vm.state.collectAsStateWithLifecycle()
    val label = frame?.labels?.get(session) ?: session
    val model = frame?.models?.get(session)
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    val log = remember { ChatLog() }
    val messages = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    val readUpTo = remember { mutableLongStateOf(0L) }
    val connectedOnce = remember { mutableStateOf(false) }
    // Set a moment after the first delivery, so the backlog the stream replays gets no cooldown.
    val settled = remember { mutableStateOf(false) }
    val known = remember { HashSet<String>() }
    val copiedToast = remember { mutableStateOf(false) }
    val reactions = remember { mutableStateOf<Map<String, List<String>>>(emptyMap()) }

    // Off the main thread: each new message also rewrites the instance's cached log.
    LaunchedEffect(generation) {
        withContext(Dispatchers.IO) {
            // The instance's cached log shows at once; the stream then resumes after its newest
            // message.
            if (instance != null) {
                app.cache.loadChat(session, instance).forEach { log.add(it) }
                messages.value = log.messages()
                readUpTo.longValue = log.readUpTo
            }
            vm.api.chatMessages(session, generation, since = { log.newestAt.takeIf { it > 0 } }, onStatus = { connectedOnce.value = true })
                .collect(ChatMessageCollector(log, instance, app, session, connectedOnce, messages, readUpTo))
        }
    }
    // The instance's cached reactions show at once, then the server's; every change is saved.
    LaunchedEffect(generation) {
        withContext(Dispatchers.IO) {
            if (instance != null) reactions.value = app.cache.loadReactions(session, instance)
            runCatching { reactions.value = Reactions.grouped(vm.api.chatReactions(session, generation)) }
            if (instance != null) snapshotFlow { reactions.value }.collect(SaveReactionsCollector(app, session, instance))
        }
    }
    val react: (ChatMessage, String) -> Unit = { m, emoji ->
        val was = reactions.value[m.id].orEmpty()
        reactions.value += m.id to Reactions.toggled(was, emoji)
        scope.launch {
            runCatching { vm.api.chatReact(session, m.id, emoji, Reactions.excerpt(m.text), generation, remove = emoji in was) }
                .onFailure { reactions.value += m.id to was }
        }
    }
    LaunchedEffect(connectedOnce.value) {
        if (connectedOnce.value) {
            delay(1_500)
            settled.value = true
        }
    }

    // Outbox entries whose message has reached the log are confirmed (and leave the outbox);
    // the rest show as pending bubbles, newest first.
    val outbox by ChatOutbox.items.collectAsStateWithLifecycle()
    val ids = remember(messages.value) { messages.value.mapTo(HashSet()) { it.id } }
    val pending = outbox.filter { it.session == session && "dana-${it.id}" !in ids }.sortedByDescending { it.createdAt }
    LaunchedEffect(ids, outbox) {
        if (outbox.any { it.acceptedAt != null && "dana-${it.id}" in ids }) withContext(Dispatchers.IO) { ChatOutbox.confirmed(ids) }
    }

    // Messages and answered markers in time order, newest first for the reversed list.
    val answered by AnsweredQuestions.items.collectAsStateWithLifecycle()
    val timeline: List<Any> = remember(messages.value, answered) {
        (messages.value + answered.values.filter { it.session == session }).sortedWith(ChatTimeComparator()).asReversed()
    }
    // The received/working mark rides on the newest own message.
    val clock = vm.clock.collectAsStateWithLifecycle()
    val lifecycle by remember { derivedStateOf { messages.value; Reactions.lifecycle(log.status(clock.value / 1000)) } }
    val lifecycleOn = messages.value.lastOrNull { it.fromKyle }?.id

    // Shortcuts and the pane keys need to know this chat is open, where it is scrolled, and to
    // scroll it.
    DisposableEffect(session) {
        Shortcuts.openChat.value = session
        OpenChatDisposable(session)
    }
    DisposableEffect(session, listState) {
        val atPresent = { listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0 }
        ChatAtPresent.register(session, atPresent)
        ChatPresenceDisposable(session, atPresent)
    }
    val density = LocalDensity.current
    LaunchedEffect(listState) { PaneScroll.events.collect(ScrollOnRegionCollector(vm, session, listState, density)) }

    // Composer: the typed text plus the staged attachments; voice drafts for this chat append.
    var text by remember { mutableStateOf("") }
    val staged = remember { mutableStateListOf<Attachment>() }
    val attach = rememberComposerAttach(vm.api, Region.CHAT, session) { staged.add(it) }
    LaunchedEffect(session) {
        VoiceActions.drafts.collect { (target, draft) ->
            if (target == session) text = if (text.isBlank()) draft else "$text $draft"
        }
    }
    val send = {
        val msg = messageWithAttachments(staged, text)
        if (msg.isNotEmpty()) {
            ChatOutbox.enqueue(session, msg, generation)
            text = ""
            staged.clear()
            scope.launch { listState.scrollToItem(0) }
        }
    }

    Column(Modifier.fillMaxSize().background(Seq1.bg).imePadding()) {
        if (showHeader) TerminalHeader(label, model, fullscreen, onBack, null, headerExtra)
        var cardPx by remember { mutableStateOf(0) }
        QuestionSplit(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            card = { cardContent(vm, session) },
            hasQuestion = true,
            onCardHeightPx = { cardPx = it },
        ) {
            Box(Modifier.fillMaxSize()) {
                val bottomPad = with(density) { cardPx.toDp() }
                SelectionContainer {
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        listState,
                        PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 12.dp + bottomPad),
                        reverseLayout = true,
                    ) {
                        val pendingItem = PendingChatItem(pending, scope, copiedToast, settled)
                        items(pending.size, key = { "p:${pending[it].id}" }) { i -> pendingItem(this, i) }
                        val itemContent = ChatItemContent(timeline, lifecycleOn, lifecycle, scope, known, settled, readUpTo, copiedToast, reactions.value, react)
                        items(timeline.size, key = { i ->
                            when (val r = timeline[i]) {
                                is ChatMessage -> r.id
                                is AnsweredQuestions.Answered -> "a:${r.id}"
                                else -> i
                            }
                        }) { i -> itemContent(this, i) }
                    }
                }
                if (timeline.isEmpty() && pending.isEmpty()) {
                    Text(
                        if (connectedOnce.value) "No messages yet" else "Loading…",
                        color = Seq1.display(0.35f), style = mono(11),
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
                if (copiedToast.value) {
                    Text(
                        "COPIED",
                        color = Seq1.teal, style = mono(9, tracking = Track.widest),
                        modifier = Modifier.align(Alignment.TopCenter).padding(8.dp)
                            .background(Seq1.stone900, RoundedCornerShape(4.dp))
                            .border(1.dp, Seq1.teal(0.4f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    )
                }
            }
        }
        Column(Modifier.fillMaxWidth().background(Seq1.stone900)) {
            StagedAttachments(staged, attach?.busy ?: false)
            InputField(
                session, text, { text = it; vm.typing() }, ChatInputPalette, true, send, Region.CHAT, attach,
                hasAttachment = staged.isNotEmpty(), sendButton = true,
            )
        }
    }
}

/** Whether the chat body has settled past its initial backlog. */
internal fun chatBodySettled(settled: MutableState<Boolean>): Boolean = settled.value

/** created_at of the newest "received" ping: own messages at or before it are read. */
internal fun chatBodyReadUpTo(readUpTo: MutableLongState): Long = readUpTo.longValue

/** Puts [text] on the clipboard and flashes the copied toast. */
internal fun copyBubble(scope: CoroutineScope, copiedToast: MutableState<Boolean>, text: String) {
    Platform.host.copyToClipboard(text)
    scope.launch { flashCopied(copiedToast) }
}

/** Local wall-clock time of unix seconds [at], e.g. "14:05". */
internal fun clockTime(at: Long): String = SimpleDateFormat("HH:mm", Locale.UK).format(Date(at * 1000))

/**
 * One message: own messages on the right with a teal tint, the session's on the left. The text is
 * shown as markdown blocks (images inline, the rest as linked text) with a preview card for its
 * first link; under it the time, the read tick and [footnote] on own messages, COPY and its
 * [reactions]. A [cooldown] bubble is outlined and ignores taps for a moment after it arrives. With
 * [onReact], a right-click (or long-press) opens a row of [Reactions.PICKER]; a pick goes to it.
 */
@Composable
internal fun Bubble(
    text: String,
    mine: Boolean,
    at: Long,
    read: Boolean?,
    onCopy: () -> Unit,
    cooldown: Boolean,
    footnote: String? = null,
    reactions: List<String> = emptyList(),
    onReact: ((String) -> Unit)? = null,
) {
    var cooling by remember { mutableStateOf(cooldown) }
    var picking by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        if (cooling) {
            delay(COOLDOWN_MS)
            cooling = false
        }
    }
    val body = mono(12).copy(lineHeight = 18.sp, color = Seq1.display(0.92f))
    val muted = Seq1.display(0.45f)
    val blocks = remember(text) { Markdown.parseBlocks(text).filterNot { it is MdBlock.Text && it.text.isBlank() } }
    val mediaOnly = remember(text) { isMediaOnly(text) }
    // The first link that is not an image gets a preview card.
    val link = remember(text) { Linkify.split(text).firstOrNull { it.second && Markdown.imageUrl(it.first) == null }?.first }
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        val shape = RoundedCornerShape(10.dp)
        Column(
            Modifier.widthIn(max = 560.dp).then(
                if (onReact == null) Modifier
                else Modifier.pointerInput(Unit) {
                    // Consumed, so the selection's own context menu stays shut.
                    awaitEachGesture { awaitReactionGesture { picking = !picking; currentEvent.changes.forEach { it.consume() } } }
                },
            ).then(
                if (mediaOnly) Modifier
                else Modifier.background(if (mine) Seq1.teal(0.10f) else Seq1.display(0.05f), shape)
                    .border(1.dp, if (cooling) Seq1.teal(0.5f) else Color.Transparent, shape)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            blocks.forEach { b ->
                when (b) {
                    is MdBlock.Image -> ChatImage(b.url, body, autoFetch = mine)
                    is MdBlock.Text -> LinkedText(b.text, body, Seq1.display(0.92f))
                }
            }
            if (link != null) LinkPreviewCard(link, body, muted, autoFetch = mayAutoFetch(link, mine))
        }
        Row(
            Modifier.padding(start = 4.dp, top = 2.dp, end = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(clockTime(at), color = muted, style = mono(9))
            if (read != null) Text(if (read) "✓✓" else "✓", color = if (read) Seq1.teal else muted, style = mono(9))
            if (footnote != null) Text(footnote, style = mono(10))
            Text(
                "COPY", color = muted, style = mono(9, tracking = Track.wide),
                modifier = Modifier.clickable(enabled = !cooling, onClickLabel = "Copy message", role = Role.Button, onClick = onCopy),
            )
            if (reactions.isNotEmpty()) Text(reactions.joinToString(" "), style = mono(11))
        }
        if (picking && onReact != null) Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Reactions.PICKER.forEach { e ->
                Text(e, style = mono(14), modifier = Modifier.clickable { picking = false; onReact(e) }.padding(4.dp))
            }
        }
    }
}

/**
 * An own reaction sent as a message ("👍 on: …"): one muted line instead of a bubble, with the
 * lifecycle [mark] when it is the newest own message.
 */
@Composable
internal fun ReactionTurnLine(emoji: String, rest: String, mark: String?) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(emoji, style = mono(11))
        Text(
            "on: ${Reactions.excerpt(rest)}", color = Seq1.display(0.45f), style = mono(10), maxLines = 1,
            modifier = Modifier.weight(1f, fill = false),
        )
        if (mark != null) Text(mark, style = mono(10))
    }
}
