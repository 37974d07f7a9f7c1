package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import net.midevio.kit.core.ApiException
import net.midevio.kit.core.ClientReport
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.app.voice.PrincipalVoice
import net.midevio.sessions.app.voice.Recordings
import net.midevio.sessions.core.ChatLog
import net.midevio.sessions.core.ChatMessage
import net.midevio.sessions.core.PrincipalApi
import net.midevio.sessions.core.PrincipalAttachment
import net.midevio.sessions.core.PrincipalChat
import net.midevio.sessions.core.PrincipalSendOutcome
import net.midevio.sessions.core.chatList
import net.midevio.sessions.core.clientReport
import net.midevio.sessions.core.launchChat
import net.midevio.sessions.core.principalChatMessages
import net.midevio.sessions.core.sendChat
import net.midevio.sessions.core.uploadAttachment

// Maps failures to friendly messages and builds display titles for chats.
private const val MAX_STAGED = 10

/** A human, plain-English problem. No service, provider, VM, or path names.
 *  The second value is true when the message carries a "We've been told" line. */
fun plainProblem(e: Throwable): Pair<String, Boolean> {
    // A null message becomes empty, so every contains check below is false and only the status or
    // type can match.
    val msg = e.message.orEmpty()
    // The first matching branch wins, so this order decides the message when several branches
    // would fit.
    return when {
        // Checked before the status branches, so a read-only refusal keeps its own message even
        // when it arrives as 401 or 403.
        e is ApiException && msg.contains("view_as_read_only") ->
            "Read-only view: act as them to change anything." to false
        e is ApiException && e.status == 429 ->
            "That is the limit for today. Please try again tomorrow." to false
        e is ApiException && e.status == 413 ->
            "That file is too big to attach." to false
        // Speech-to-text had nothing to hear. User-fixable (say it closer /
        // louder), not a staff task - so no "We've been told".
        e is ApiException && msg.contains("nothing_heard") ->
            "We did not hear anything. Try again, a little closer." to false
        // The recording could not be read. Ask them to try once more, plainly.
        // Not a staff task, no "we've been told".
        e is ApiException && msg.contains("unusable_audio") ->
            "We could not make out that recording. Please try again." to false
        // No chat space exists for this user yet.
        e is ApiException && msg.contains("no_principal_environment") ->
            "Your chat space is not set up yet. We've been told, and Alex will sort it out." to true
        // The user's chat space is starting or unreachable right now.
        // Transient and fixable by waiting, so show a calm "try again in a
        // minute" - not "we've been told".
        e is ApiException && (msg.contains("environment_starting") || msg.contains("environment_unavailable")) ->
            "Your chat space is still starting. Try again in a minute." to false
        // Kept after the code-based branches, so a 401 or 403 carrying one of those codes gets the
        // more specific message.
        e is ApiException && (e.status == 401 || e.status == 403) ->
            "Your access has ended." to false
        // Anything unmatched, including API errors with no listed code or status, falls to the
        // default.
        e is IOException ->
            "No connection. Check your internet and try again." to false
        else -> "Something went wrong. We've been told." to true
    }
}

/** A chat's display title: the trimmed label, or "Chat N" (N = index + 1)
 *  when there is no label or it is blank. */
fun chatTitle(c: PrincipalChat, index: Int): String =
    c.label?.trim()?.takeIf { it.isNotEmpty() } ?: "Chat ${index + 1}"

/**
 * The signed-in principal's root composable. It fetches the profile and, only for a chat or
 * developer profile, whether a signature is still needed, then shows the chat shell or the
 * home shell. Any failure falls back to the home shell.
 */
@Composable
fun PrincipalRoot(app: AppHost, onSignOut: () -> Unit, viewing: Boolean = false) {
    val api = remember(viewing) { if (viewing) ViewAs.api(app) else PrincipalSession.api(app) }
    var shell by remember { mutableStateOf<String?>(null) } // "chat" | "home"
    var access by remember { mutableStateOf(false) }        // shows the home shell instead of the chat shell
    var reload by remember { mutableIntStateOf(0) }         // bumped to re-detect the profile
    // Re-detection never resets shell to null, so the previous shell stays visible until the new
    // result lands. The loading box shows only before the first result.
    LaunchedEffect(reload) {
        shell = runCatching {
            val meJson = withContext(Dispatchers.IO) { api.me() }
            val chat = s(meJson, "profile") in setOf("chat", "developer")
            // A failed signature lookup gives null, which never equals "true", so a chat profile
            // then gets the chat shell. Other profiles skip the lookup.
            val needsSignature = chat && runCatching {
                withContext(Dispatchers.IO) { api.agreement() }
            }.getOrNull()
                ?.let { s(it, "needs_signature") } == "true"
            // Developer profiles also get "chat" here when no signature is needed.
            if (chat && !needsSignature) "chat" else "home"
        }.getOrDefault("home")
    }
    when {
        shell == null -> Box(Modifier.fillMaxSize().background(Seq1.stone900).testTag("principal-root-loading"))
        shell == "chat" && !access -> ChatShell(
            app = app,
            api = api,
            viewing = viewing,
            onSignOut = onSignOut,
            onAccess = { access = true },
        )
        else -> PrincipalHomeScreen(
            app = app,
            onSignOut = onSignOut,
            viewing = viewing,
            // A chat profile has somewhere to compose back to; a developer stays on the home
            // shell. Going back re-detects the profile rather than just clearing the flag.
            onBack =
                if (shell == "chat") {
                    {
                        // With shell still "chat", clearing access brings the chat shell back at
                        // once while reload re-detects.
                        access = false
                        reload++
                    }
                } else {
                    null
                },
        )
    }
}

@Composable
public fun ChatShell(
	app: AppHost,
	api: PrincipalApi,
	viewing: Boolean,
	onSignOut: () -> Unit,
	onAccess: () -> Unit,
) {
	val scope = rememberCoroutineScope()
	val problemState = remember { mutableStateOf<String?>(null) }
	var problem: String? by problemState

	// Keyed on api, so a new api builds a new model; the model also keeps this composition's
	// scope.
	val model = remember(api) {
	PrincipalChatsModel(api, scope, report = { where, e -> report(viewing, api, app, where, e) })
	}
	LaunchedEffect(model) { model.start() }

	val server by model.server.collectAsState()
	val hidden by model.hidden.collectAsState()
	val chats = model.visible(server, hidden)

	val openState = remember { mutableStateOf<String?>(null) }
	var open: String? by openState
	var confirmClose: String? by remember { mutableStateOf(null) }
	var menu by remember { mutableStateOf(false) }
	val startingState = remember { mutableStateOf(false) }
	var starting by startingState

	// While viewing, writing needs an acting view-as session.
	val view by ViewAs.state.collectAsState()
	// The clock is read in seconds, and only when this recomposes.
	val canWrite = !viewing || view?.acting(System.currentTimeMillis() / 1000) == true

	// Voice capture for a new chat: the "+" phase drives the status line and
	// the button; outcomes of that capture arrive on PrincipalVoice.outcomes.
	val launchedState = remember { mutableStateOf<String?>(null) }
	var launched: String? by launchedState
	var recordings by remember { mutableStateOf(false) }
	val phases by PrincipalVoice.phases.collectAsState()
	// "+" is the capture scope for a new chat, and the outcome filter below uses the same key.
	val launchPhase = phases["+"]
	LaunchedEffect(Unit) {
	PrincipalVoice.outcomes.collect { outcome ->
		// Only the fresh-chat ("+") capture's outcomes: Started, or a Failed with no target chat.
		when (outcome) {
			is PrincipalVoice.Outcome.Started -> {
				// launched is set before open so the placeholder check below accepts this name
				// on the same recomposition.
				launched = outcome.session
				open = outcome.session
			}
			is PrincipalVoice.Outcome.Failed -> if (outcome.target == null) problem = "That didn't go. Try again."
			else -> {}
		}
	}
	}

	// A just-launched chat that is not listed yet opens as a placeholder entry.
	val openName = open
	// A listed chat opens at its position in the visible list. Otherwise a placeholder is used
	// only when the name came from the voice launch, is not hidden, and is not on the server list.
	// With 3 visible chats, the placeholder gets index 3, so its title continues the numbering.
	val openChat: IndexedValue<PrincipalChat>? = openName?.let { name ->
	chats.withIndex().firstOrNull { it.value.name == name } ?: run {
		// A server list that has not loaded yet counts as not on the server.
		val onServer = server?.any { it.name == name } ?: false
		// If the server lists the name but the visible list does not, open stays set but openChat
		// is null, so the list view shows instead.
		if (name == launched && name !in hidden && !onServer)
			IndexedValue(chats.size, PrincipalChat(name)) else null
	}
	}
	if (openChat != null) {
	// Registered only while a thread is open; back returns to the list.
	PlatformBackHandler { open = null }
	ChatThread(
		api = api,
		chat = openChat.value,
		title = chatTitle(openChat.value, openChat.index),
		canWrite = canWrite,
		onBack = { open = null },
		// The thread shows the message itself; a failure worth telling staff about is reported.
		onProblem = { where, e -> if (e != null && plainProblem(e).second) scope.launch { report(viewing, api, app, where, e) } },
	)
	// Returning early keeps the list, the new-chat button and the sheets out of composition while
	// a thread is open.
	return
	}

	// LIST VIEW
	Box(
	Modifier.fillMaxSize().background(Seq1.stone900).testTag("chat-shell"),
	) {
	Column(Modifier.fillMaxSize()) {
		// Header: title and menu button.
		Row(
		Modifier
			.statusBarsPadding()
			.fillMaxWidth()
			.padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
		verticalAlignment = Alignment.CenterVertically,
		) {
		Icon(
			imageVector = Ic.chat,
			contentDescription = null,
			modifier = Modifier.size(16.dp),
			tint = Seq1.teal,
		)
		Spacer(Modifier.width(8.dp))
		Text(
			if (viewing) "THEIR CHATS" else "YOUR CHATS",
			modifier = Modifier.weight(1f),
			color = Seq1.display(0.70f),
			style = mono(12, tracking = Track.widest),
		)
		// clickable comes before padding, so the touch target is the full 40dp while the icon
		// draws at 20dp.
		Icon(
			imageVector = Ic.more,
			contentDescription = "More",
			modifier = Modifier
				.size(40.dp)
				.clickable { menu = !menu }
				.padding(10.dp)
				.testTag("chat-shell-menu"),
			tint = Seq1.display(0.50f),
		)
		}
		// min equals max, giving a 1dp divider.
		Box(
		Modifier
			.fillMaxWidth()
			.background(Seq1.display(0.10f))
			.heightIn(min = 1.dp, max = 1.dp),
		)

		problem?.let {
		Text(
			it,
			modifier = Modifier
				.fillMaxWidth()
				.clickable { problem = null }
				.padding(16.dp)
				.testTag("chat-shell-problem"),
			color = Seq1.amber300,
			style = mono(12),
		)
		}

		if (launchPhase != null) {
		Text(
			if (launchPhase == PrincipalVoice.Phase.RECORDING)
				"Listening… let go to send."
			else
				"Writing down what you said…",
			modifier = Modifier
				.fillMaxWidth()
				.padding(16.dp)
				.testTag("chat-shell-voice"),
			color = Seq1.teal,
			style = mono(12),
		)
		}

		Box(
		Modifier
			.fillMaxWidth()
			.weight(1f),
		contentAlignment = Alignment.TopCenter,
		) {
		// Waits until the server list has loaded, so the empty text does not show while loading.
		if (server != null && chats.isEmpty()) {
			Text(
				"No chats yet. Tap + to start one.",
				modifier = Modifier
					.padding(24.dp)
					.testTag("chat-shell-empty"),
				color = Seq1.display(0.60f),
				style = mono(12),
			)
		}
		LazyColumn(
			modifier = Modifier
				.widthIn(max = 720.dp)
				.fillMaxWidth(),
			contentPadding = PaddingValues(
				start = 16.dp,
				top = 12.dp,
				end = 16.dp,
				bottom = 112.dp,
			),
			verticalArrangement = Arrangement.spacedBy(8.dp),
		) {
			itemsIndexed(chats) { index, chat ->
				ChatRow(
					chat = chat,
					title = chatTitle(chat, index),
					canWrite = canWrite,
					onOpen = { open = chat.name },
					onClose = { confirmClose = chat.name },
				)
			}
		}
		}
	}

	// New-chat button: a tap starts a new chat, a long press starts a voice capture.
	val latestNewChat by rememberUpdatedState({ newChat(launchPhase, scope, startingState, problemState, api, launchedState, openState, viewing, app) })
	// pointerInput(Unit) never restarts, so the gesture handlers read these holders to call the
	// current functions rather than the ones from the first composition.
	val latestHold by rememberUpdatedState({ holdToSay(canWrite, launchPhase, api, startingState, problemState) })
	Box(
		Modifier
		.align(Alignment.BottomEnd)
		.navigationBarsPadding()
		.padding(20.dp)
		.size(60.dp)
		.background(
			when {
				// Red while recording, and dimmed while a start is pending or a capture is in any
				// other phase.
				launchPhase == PrincipalVoice.Phase.RECORDING -> Seq1.red400
				starting || launchPhase != null -> Seq1.teal.copy(alpha = 0.40f)
				else -> Seq1.teal
			},
			CircleShape,
		)
		.pointerInput(Unit) {
			detectTapGestures(
				onLongPress = { latestHold() },
				onPress = { tryAwaitRelease() },
				onTap = { latestNewChat() },
			)
		}
		.semantics {
			role = Role.Button
			// Marks the button disabled for accessibility services during a start or a capture.
			if (starting || launchPhase != null) disabled()
			onClick { latestNewChat(); true }
			onLongClick { latestHold(); true }
		}
		.testTag("chat-shell-new"),
		contentAlignment = Alignment.Center,
	) {
		Text(
		"+",
		color = Seq1.stone950,
		style = mono(26, FontWeight.Bold),
		)
	}

	// Menu sheet (scrim + panel). RECORDINGS and SIGN OUT are hidden while viewing.
	if (menu) {
		// A transparent full-screen scrim; a tap outside the panel closes the menu. It is drawn
		// first so the panel sits above it.
		Box(
		Modifier
			.fillMaxSize()
			.clickable { menu = false }
			.testTag("chat-shell-menu-scrim"),
		)
		Column(
		Modifier
			.align(Alignment.TopEnd)
			.statusBarsPadding()
			.padding(start = 0.dp, top = 56.dp, end = 12.dp, bottom = 0.dp)
			.background(Seq1.stone950, RoundedCornerShape(10.dp))
			.border(1.dp, Seq1.display(0.15f), RoundedCornerShape(10.dp))
			.padding(8.dp)
			.testTag("chat-shell-menu-sheet"),
		verticalArrangement = Arrangement.spacedBy(6.dp),
		horizontalAlignment = Alignment.Start,
		) {
		PButton("YOUR ACCESS", onClick = {
			menu = false
			onAccess()
		}, tag = "chat-shell-access")
		if (!viewing) PButton("RECORDINGS", onClick = {
			menu = false
			recordings = true
		}, tag = "chat-shell-recordings")
		if (!viewing) PButton(
			"SIGN OUT",
			onClick = {
				menu = false
				onSignOut()
			},
			tag = "chat-shell-signout",
			colour = Seq1.display(0.60f),
		)
		}
	}

	// Recordings sheet.
	if (recordings) {
		RecordingsSheet(api, onDone = { recordings = false })
	}

	// Confirm-close dialog: closing deletes the chat.
	confirmClose?.let { name ->
		Box(
		Modifier
			.fillMaxSize()
			.background(Color.Black.copy(alpha = 0.5f))
			.clickable { confirmClose = null }
			.testTag("chat-close-scrim"),
		)
		Column(
		Modifier
			.align(Alignment.Center)
			.widthIn(max = 420.dp)
			.padding(24.dp)
			.background(Seq1.stone900, RoundedCornerShape(14.dp))
			.border(1.dp, Seq1.display(0.20f), RoundedCornerShape(14.dp))
			.clickable(enabled = false) { }
			.padding(18.dp)
			.testTag("chat-close-confirm"),
		verticalArrangement = Arrangement.spacedBy(10.dp),
		) {
		Text("Close this chat?", color = Seq1.display(0.9f), style = mono(14, FontWeight.Bold))
		Text(
			"The chat and its messages are deleted. This cannot be undone.",
			color = Seq1.display(0.6f),
			style = mono(11),
		)
		Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
			// The dialog is cleared before the delete is requested. The delete cannot be undone.
			PButton(
			"CLOSE",
			onClick = {
				confirmClose = null
				model.close(name)
			},
			tag = "chat-close-yes",
			colour = Seq1.red400,
			)
			PButton(
			"KEEP IT",
			onClick = { confirmClose = null },
			tag = "chat-close-no",
			colour = Seq1.display(0.6f),
			)
		}
		}
	}
	}
}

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
  // Every piece of remembered state is keyed on the chat name, so opening another chat starts with
  // a fresh log, draft, staged files and problem.
  val log = remember(chat.name) { ChatLog() }
  val messages = remember(chat.name) { mutableStateOf(log.messages()) }
  val typed = remember(chat.name) { mutableStateOf("") }
  val waiting = remember(chat.name) { mutableStateOf(false) }
  val problem = remember(chat.name) { mutableStateOf<String?>(null) }
  val listState = rememberLazyListState()
  // Files staged in the composer before Send.
  val staged = remember(chat.name) { mutableStateOf<List<PrincipalAttachment>>(emptyList()) }
  val uploading = remember(chat.name) { mutableStateOf(false) }
  // Voice: what the hold-to-talk button is doing, per chat.
  val phases by PrincipalVoice.phases.collectAsState()
  val voice = phases[chat.name]

  // Voice outcomes for this chat; a failure is surfaced here.
  LaunchedEffect(chat.name) {
    PrincipalVoice.outcomes.collect { outcome ->
      if (outcome is PrincipalVoice.Outcome.Failed && outcome.target == chat.name) {
        problem.value = plainProblem(outcome.error).first
        // A voice failure also clears the thinking indicator, so it doesn't hang after a failed
        // dictation.
        waiting.value = false
      }
    }
  }

  // The system file picker: pick, then upload each file and stage it.
  val pickFiles = rememberFilePicker { files ->
    if (files.isNotEmpty()) {
      problem.value = null
      scope.launch {
        uploading.value = true
        try {
          for (file in files) {
            if (staged.value.size >= MAX_STAGED) break
            // Files upload one at a time. A failure stops the rest, but files already staged stay
            // staged.
            val bytes = withContext(Dispatchers.IO) { file.open().use { it.readBytes() } }
            val attachment = api.uploadAttachment(chat.name, file.name(), file.mime(), bytes)
            // Staging is deduplicated by url, so the same upload never appears twice.
            if (staged.value.none { it.url == attachment.url }) {
              staged.value = staged.value + attachment
            }
          }
        } catch (failure: Throwable) {
          // Rethrowing cancellation lets the upload stop quietly when the chat closes, instead of
          // reporting it as a failed upload.
          if (failure is CancellationException) throw failure
          problem.value = "Couldn't upload that file. Try again."
          onProblem("upload", failure)
        } finally {
          // This runs on success, failure and cancellation alike, so the busy line always clears.
          uploading.value = false
        }
      }
    }
  }

  // Live, append-only message stream. `after` carries the newest-at cursor, or null before any message.
  LaunchedEffect(chat.name) {
    // The cursor lambda reads the log's newest time on each call, and a value of zero or less
    // becomes null, meaning nothing has been received yet.
    api.principalChatMessages(chat.name, { log.newestAt.takeIf { it > 0 } }).collect { message ->
      log.add(message)
      // Assigning a new value to the state is what makes the list recompose.
      messages.value = log.messages()
      // Any incoming message clears the thinking indicator.
      waiting.value = false
    }
  }

  // Keep the newest message in view.
  LaunchedEffect(messages.value.size) {
    if (messages.value.isNotEmpty()) {
      listState.animateScrollToItem(messages.value.size - 1)
    }
  }

  // Attachments alone are enough to send; whitespace-only text is not.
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
      // A 40dp touch target with 10dp padding leaves a 20dp glyph.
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
    // Equal min and max heights give a fixed 1dp divider.
    Box(modifier = Modifier.fillMaxWidth().background(Seq1.display(0.1f)).heightIn(min = 1.dp, max = 1.dp))

    // The conversation, capped to a readable width.
    Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopCenter) {
      // The hint stays hidden while a reply is awaited, even if no message has arrived yet.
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
        // Keys come from sequence, which must be unique per message, because the list rejects
        // duplicate keys.
        items(messages.value, key = { it.id }) { message ->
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
        // The order sets priority: recording shows before sending, and both show before uploading.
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
          modifier = Modifier.size(36.dp).clickable { staged.value = staged.value.filterNot { it.url == file.url } }.padding(10.dp),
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
              .clickable(enabled = !uploading.value && staged.value.size < MAX_STAGED) { pickFiles() }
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
          hint = "Write a message",
          tag = "chat-thread-input",
          single = false,
        )
      }

      // With no text and nothing attached (and where you can write), the action is the
      // microphone; anything to send turns it into Send.
      if (canWrite && !canSend) {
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
              // Any other active phase dims the mic.
              voice != null -> Seq1.display(0.3f)
              else -> Seq1.teal
            },
        )
      } else if (canWrite) {
        Icon(
          Ic.send,
          contentDescription = "Send",
          modifier =
            Modifier.size(44.dp)
              .clickable(enabled = canSend) {
                val content = typed.value.trim()
                // The staged list is captured before it is cleared below, so these files are still
                // what gets sent.
                val carried = staged.value
                // An attachment with no words still names each file so the agent has context.
                val text = if (content.isBlank() && carried.isNotEmpty()) {
                  "I've attached " + carried.joinToString(", ") { it.name }
                } else {
                  content
                }
                // The composer clears before the send completes, and it is not refilled if the
                // send fails.
                typed.value = ""
                staged.value = emptyList()
                problem.value = null
                waiting.value = true
                scope.launch {
                  // Send and wait for the outcome; a reply, if any, arrives through the message stream.
                  try {
                    when (val outcome = api.sendPrincipalMessageAndWait(chat.name, text, carried)) {
                      is PrincipalSendOutcome.Silence -> {
                        // No named agent answered in time.
                        waiting.value = false
                        problem.value = "No Claude Code session of yours answered in time. Open Claude Code, then ask again."
                      }
                      is PrincipalSendOutcome.Failed -> {
                        waiting.value = false
                        problem.value = outcome.reason.ifBlank { "Your answer didn't arrive. Try again." }
                      }
                      is PrincipalSendOutcome.Sent -> waiting.value = false // a reply, if any, streams in
                    }
                  } catch (failure: Throwable) {
                    // Cancellation is rethrown so leaving the chat mid-send isn't shown as a send
                    // failure.
                    if (failure is CancellationException) throw failure
                    waiting.value = false
                    problem.value = "Your message didn't send. Try again."
                    onProblem("send", failure)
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

/**
 * Recordings sheet: a dimmed scrim, a bordered panel with a title, a list and a done button.
 */
@Composable
private fun RecordingsSheet(api: PrincipalApi, onDone: () -> Unit) {
    // The refresh result arrives through this state, so the list and empty message recompose when
    // it lands.
    val itemsState = Recordings.items.collectAsState()
    // Runs the load on the IO dispatcher when the sheet opens.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { Recordings.refresh() } }
    // Remembered so the formatter is built once per opening, not on every recomposition; the fixed
    // UK locale keeps day-before-month order and month names the same on every device.
    val stamp = remember { SimpleDateFormat("d MMM, HH:mm", Locale.UK) }

    // Click outside the sheet to dismiss — a dimmed scrim under a centred panel.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable { onDone() }
            .testTag("chat-recordings-scrim"),
    )
    // Declared after the scrim so the panel draws on top of it; the panel's disabled clickable
    // sits between the scrim and the panel content.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .padding(24.dp)
                .background(Seq1.stone900, RoundedCornerShape(14.dp))
                .border(1.dp, Seq1.display(0.2f), RoundedCornerShape(14.dp))
                .clickable(enabled = false) {}
                .padding(18.dp)
                .testTag("chat-recordings"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("RECORDINGS", color = Seq1.display(0.7f), style = mono(12, tracking = Track.widest))
            if (itemsState.value.isEmpty()) {
                Text(
                    "Nothing recorded yet. Hold + to record a new chat.",
                    color = Seq1.display(0.6f),
                    style = mono(12),
                    modifier = Modifier.testTag("chat-recordings-empty"),
                )
            }
            // The 420dp cap makes long lists scroll inside the panel, so the DONE button stays in
            // view.
            LazyColumn(modifier = Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                recordingsSheetItems(itemsState, stamp, api, onDone)
            }
            // Closes the sheet through the same callback as a scrim tap.
            PButton("DONE", tag = "chat-recordings-done", onClick = { onDone() }, colour = Seq1.display(0.6f))
        }
    }
}

// Sends the failure off the main thread; skipped while viewing, and any error while reporting is swallowed.
internal suspend fun report(viewing: Boolean, api: PrincipalApi, app: AppHost, where: String, e: Throwable) {
                if (viewing) return
                runCatching { withContext(Dispatchers.IO) { reportFailure(api, app, where, e) } }
            }

// Shows the plain message for the failure and reports it when it is worth reporting.
private fun fail(scope: CoroutineScope, problem: MutableState<String?>, viewing: Boolean, api: PrincipalApi, app: AppHost, where: String, e: Throwable) {
                val (msg, worthReporting) = plainProblem(e)
                problem.value = msg
                // Launched rather than awaited, so the message above is shown at once and fail
                // never blocks on reporting.
                if (worthReporting) scope.launch { report(viewing, api, app, where, e) }
            }

/** The launch action: creates a new chat off the main thread and opens it. */
private fun newChat(
    launchPhase: PrincipalVoice.Phase?,
    scope: CoroutineScope,
    starting: MutableState<Boolean>,
    problem: MutableState<String?>,
    api: PrincipalApi,
    launched: MutableState<String?>,
    open: MutableState<String?>,
    viewing: Boolean,
    app: AppHost,
) {
    // A second tap while a chat is being created, or while a voice message is recording or
    // sending, does nothing, so one press never makes two chats.
    if (starting.value || launchPhase != null) return
    starting.value = true
    problem.value = null
    scope.launch {
        // Creation runs on the IO dispatcher; any failure goes to fail() instead of escaping the
        // coroutine.
        runCatching { withContext(Dispatchers.IO) { api.launchChat() } }
            .onSuccess {
                launched.value = it
                open.value = it
            }
            .onFailure { fail(scope, problem, viewing, api, app, "new chat", it) }
        // Runs after either outcome, so the launch action is usable again even when creating the
        // chat fails.
        starting.value = false
    }
}

/** Press-and-hold on the launch action: starts recording a voice message. */
private fun holdToSay(
    canWrite: Boolean,
    launchPhase: PrincipalVoice.Phase?,
    api: PrincipalApi,
    starting: MutableState<Boolean>,
    problem: MutableState<String?>,
) {
    if (!canWrite || launchPhase != null || starting.value) return
    problem.value = null
    // The null chat matches the isRecording(null) check used by the long-press, so this recording
    // is the one that check finds.
    PrincipalVoice.start(api, null)
}

private fun androidx.compose.foundation.lazy.LazyListScope.recordingsSheetItems(
    items: State<List<LocalRecording>>,
    stamp: SimpleDateFormat,
    api: PrincipalApi,
    onDone: () -> Unit,
) {
    items(items = items.value, key = { it.id }) { rec ->
        RecordingRow(rec, stamp, api, onDone)
    }
}

/** Sends a chat-shell failure as an error client report. */
private suspend fun reportFailure(api: PrincipalApi, app: AppHost, where: String, e: Throwable) {
  // A null message falls back to the exception's class name, e.g. "chat shell send: IOException".
  api.clientReport(
    ClientReport(
      app.clientName,
      "error",
      "chat shell $where: ${e.message ?: e.javaClass.simpleName}",
      screen = "principal-chat-shell",
      appVersion = app.appVersion,
      deviceDescription = app.deviceDescription,
    ),
  )
}

/**
 * One chat card. Tapping the row opens the chat. The close icon only asks for confirmation through
 * onClose, and it does nothing while canWrite is false.
 */
@Composable
private fun ChatRow(
  chat: PrincipalChat,
  title: String,
  canWrite: Boolean,
  onOpen: () -> Unit,
  onClose: () -> Unit,
) {
  val label = title
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .border(1.dp, Seq1.display(0.12f), RoundedCornerShape(10.dp))
      .clickable(
        role = Role.Button,
        onClickLabel = "open $label",
        onClick = onOpen,
      )
      .heightIn(min = 52.dp)
      .padding(start = 14.dp)
      .testTag("chat-card-${chat.name}"),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      label,
      style = mono(13),
      color = Seq1.display(0.9f),
      modifier = Modifier
        .weight(1f)
        .testTag("chat-card-title"),
      maxLines = 1,
    )
    // The click area is the full 48dp and is applied before the padding, so the glyph draws at 48
    // - 2×14 = 20dp.
    Icon(
      Ic.x,
      contentDescription = "Close this chat",
      tint = Seq1.display(0.45f),
      modifier = Modifier
        .size(48.dp)
        .clickable(
          enabled = canWrite,
          onClick = onClose,
        )
        .padding(14.dp)
        .testTag("chat-close-${chat.name}"),
    )
  }
}

/**
 * Chat-thread list item with a dimmed "Thinking…" placeholder.
 */
@Composable
private fun ThinkingIndicator() {
    // The tag "chat-thread-thinking" is how Compose UI tests find this placeholder, so renaming it
    // changes what those lookups match.
    Text(
        text = "Thinking…",
        color = Seq1.display(0.5f),
        style = mono(11),
        modifier = Modifier
            .padding(8.dp)
            .testTag("chat-thread-thinking"),
    )
}

/**
 * One message in the thread: the sender's own on the right, the agent's on the left. The text can
 * be selected, and COPY puts all of it on the clipboard.
 */
@Composable
private fun MessageBlock(message: ChatMessage, clipboard: ClipboardManager) {
  val own = message.fromKyle
  Box(Modifier.fillMaxWidth(), contentAlignment = if (own) Alignment.CenterEnd else Alignment.CenterStart) {
    Column(
      Modifier
        .widthIn(max = 640.dp)
        .background(if (own) Seq1.teal.copy(alpha = 0.08f) else Seq1.display(0.03f), RoundedCornerShape(10.dp))
        .border(1.dp, Seq1.display(0.10f), RoundedCornerShape(10.dp))
        .padding(12.dp)
        .testTag("chat-message"),
      verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
      SelectionContainer { Text(message.text, color = Seq1.display(0.9f), style = mono(12)) }
      RecoverLink("COPY", "chat-message-copy") { clipboard.setText(AnnotatedString(message.text)) }
    }
  }
}

/** How long a sent message waits for the chat's agent to take it up. */
private const val SEND_WAIT_MS = 60_000L

/**
 * Sends one turn, then waits for the chat's agent to take it up: any message or status ping not
 * from the sender, stamped at or after the send, counts. Nothing within [SEND_WAIT_MS] is
 * [PrincipalSendOutcome.Silence]. A failed send throws.
 */
private suspend fun PrincipalApi.sendPrincipalMessageAndWait(
  chat: String,
  text: String,
  attachments: List<PrincipalAttachment>,
): PrincipalSendOutcome {
  val since = System.currentTimeMillis() / 1000
  sendChat(chat, text, attachments)
  return withTimeoutOrNull(SEND_WAIT_MS) {
    principalChatMessages(chat, { since }).first { !it.fromKyle && it.created_at >= since }
    PrincipalSendOutcome.Sent
  } ?: PrincipalSendOutcome.Silence
}

/**
 * One kept take in the recordings sheet: its name or time and length, and START A CHAT, which
 * sends it again as a new chat and closes the sheet.
 */
@Composable
private fun RecordingRow(rec: LocalRecording, stamp: SimpleDateFormat, api: PrincipalApi, onDone: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .border(1.dp, Seq1.display(0.12f), RoundedCornerShape(10.dp))
            .heightIn(min = 52.dp)
            .padding(start = 14.dp, end = 8.dp)
            .testTag("chat-recording-${rec.id}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            rec.label ?: stamp.format(Date(rec.createdAt)),
            color = Seq1.display(0.85f),
            style = mono(12),
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        Text("${rec.durationMs / 1000}s", color = Seq1.display(0.5f), style = mono(11))
        PButton("START A CHAT", "chat-recording-start") {
            PrincipalVoice.startChatFrom(api, rec)
            onDone()
        }
    }
}
