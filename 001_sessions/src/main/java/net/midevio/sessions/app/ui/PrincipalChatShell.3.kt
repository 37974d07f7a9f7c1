/*
 * Renders a principal's chat list, or a single chat thread when one is open. A
 * PrincipalChatsModel, built once per api, supplies the server chat list and the set of hidden
 * names, and the list shows what model.visible returns for the two. The nullable `open` name
 * decides which screen is composed. Voice outcomes tagged "+" can set `open` to a chat that was
 * just launched, and that chat appears as a placeholder until the server lists it. The new-chat
 * button, menu, recordings sheet and close confirmation are drawn in that order inside the outer
 * Box, so each one stacks above the list and above the ones before it.
 */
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.voice.PrincipalVoice
import net.midevio.sessions.core.PrincipalApi
import net.midevio.sessions.core.PrincipalChat

@Composable
public fun ChatShell(
	app: AppHost,
	api: PrincipalApi,
	viewing: Boolean,
	onSignOut: () -> Unit,
	onAccess: () -> Unit,
) {
	// Passed to the model so that its coroutines are tied to this composition and are cancelled
	// when it leaves.
	val scope = rememberCoroutineScope()
	// Only one message is held at a time, so a newer report replaces the older one. The banner
	// clears it when tapped.
	var problem: String? by remember { mutableStateOf(null) }

	// Keyed on api, so a new api builds a new model, and LaunchedEffect(model) below then calls
	// start() on that model.
	val model = remember(api) {
	PrincipalChatsModel(api, scope, ::report)
	}
	LaunchedEffect(model) { model.start() }

	val server by model.server.collectAsState()
	val hidden by model.hidden.collectAsState()
	// Worked out again on every recomposition from the latest server list and hidden set, so
	// hiding a chat removes its row without reloading.
	val chats = model.visible(server, hidden)

	var open: String? by remember { mutableStateOf(null) }
	// Holds the name of the chat waiting for delete confirmation. While it is non-null, the dialog
	// at the end of the Box is shown.
	var confirmClose: String? by remember { mutableStateOf(null) }
	var menu by remember { mutableStateOf(false) }
	var starting by remember { mutableStateOf(false) }

	// While viewing, writing needs an acting view-as session.
	val view by ViewAs.state.collectAsState()
	// currentTimeMillis()/1000 turns milliseconds into whole seconds, for example 12_345 ms
	// becomes 12. When viewing, a null view-as state gives false, so rows and thread are
	// read-only.
	val canWrite = !viewing || view?.acting(System.currentTimeMillis() / 1000) == true

	// Voice capture for a new chat: the "+" phase drives the status line and
	// the button; outcomes of that capture arrive on PrincipalVoice.outcomes.
	var launched: String? by remember { mutableStateOf(null) }
	var recordings by remember { mutableStateOf(false) }
	val phases by PrincipalVoice.phases.collectAsState()
	// Null means no capture is in progress for the new-chat button. Any non-null phase shows the
	// status line and dims the button.
	val launchPhase = phases["+"]
	LaunchedEffect(Unit) {
	// Keyed on Unit, so this collection lasts as long as the composable and keeps running while a
	// thread is open. Outcomes whose scope is not "+" are ignored.
	PrincipalVoice.outcomes.collect { outcome ->
		if (outcome.scope == "+") when (outcome) {
			is PrincipalVoice.Outcome.Opened ->
				if (outcome.opened) {
					// Setting both values opens the new chat right away, and marks it as the one
					// allowed to appear as a placeholder below.
					launched = outcome.name
					open = outcome.name
				} else problem = outcome.error?.let { "${outcome.body}: ${it.safeMessage}" }
					?: "Couldn't start that chat (${outcome.body})."
			is PrincipalVoice.Outcome.Failed -> problem = "That didn't go. Try again."
			is PrincipalVoice.Outcome.CallbackFailed -> fail("OPEN", outcome.failure)
			else -> {}
		}
	}
	}

	// A just-launched chat that is not listed yet opens as a placeholder entry.
	val openName = open
	// If chats has 3 entries and the launched chat "x" is not among them yet, the result is
	// IndexedValue(3, PrincipalChat("x")). A name that is hidden, already on the server, or not
	// the launched one gives null, so the list is shown even though open is still set. A null
	// server counts as not listed.
	val openChat: IndexedValue<PrincipalChat>? = openName?.let { name ->
	chats.withIndex().firstOrNull { it.value.name == name } ?: run {
		val onServer = server?.any { it.name == name } ?: false
		if (name == launched && name !in hidden && !onServer)
			IndexedValue(chats.size, PrincipalChat(name)) else null
	}
	}
	if (openChat != null) {
	// Back clears open, which returns to the list on the next composition.
	PlatformBackHandler { open = null }
	ChatThread(
		api = api,
		chat = openChat.value,
		title = chatTitle(openChat.value, openChat.index),
		canWrite = canWrite,
		onBack = { open = null },
		fail = ::fail,
	)
	// Returning early leaves the list and every overlay out of the composition while a thread is
	// shown. The remembered state above is kept.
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
			style = mono(12, letterSpacing = Track.widest),
		)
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

		// RECORDING gets the release hint. Every other non-null phase is treated as transcription.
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
		// Only shown once the server list has loaded. While server is null, nothing is shown here.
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
		// The bottom padding of 112dp is more than the 60dp button plus its 20dp padding on both
		// sides (100dp), so the last row can scroll clear of the button.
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
			// Closing a row only asks for confirmation. Deletion happens in the dialog.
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
	val latestNewChat by rememberUpdatedState(::newChat)
	val latestHold by rememberUpdatedState(::holdToSay)
	Box(
		Modifier
		.align(Alignment.BottomEnd)
		.navigationBarsPadding()
		.padding(20.dp)
		.size(60.dp)
		.background(
			when {
				// Red while recording. Dimmed while a start is pending or another voice phase is
				// active. Full teal otherwise.
				launchPhase == PrincipalVoice.Phase.RECORDING -> Seq1.red400
				starting || launchPhase != null -> Seq1.teal.copy(alpha = 0.40f)
				else -> Seq1.teal
			},
			CircleShape,
		)
		.pointerInput(Unit) {
			// pointerInput(Unit) never restarts this block, so it calls the handlers through the
			// rememberUpdatedState delegates to reach the latest function references.
			detectTapGestures(
				onLongPress = { latestHold() },
				onPress = { tryAwaitRelease() },
				onTap = { latestNewChat() },
			)
		}
		.semantics {
			role = Role.Button
			// disabled() only sets the semantics property. The pointer handlers above are not
			// gated by it.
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
		// Drawn before the panel, so the panel sits on top and gets its own clicks, while a tap
		// anywhere else closes the menu.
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
		}, testTag = "chat-shell-access")
		if (!viewing) PButton("RECORDINGS", onClick = {
			menu = false
			recordings = true
		}, testTag = "chat-shell-recordings")
		if (!viewing) PButton(
			"SIGN OUT",
			onClick = {
				menu = false
				onSignOut()
			},
			testTag = "chat-shell-signout",
			foreground = Seq1.display(0.60f),
		)
		}
	}

	// Recordings sheet.
	if (recordings) {
		// The sheet shows until its onClose clears the flag.
		RecordingsSheet(api, onClose = { recordings = false })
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
		// The card sits above the dimmed scrim, and a tap on the scrim dismisses the dialog
		// without deleting.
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
			// The dialog is cleared before model.close runs with the name captured by let. Any
			// failure of close is then handled by the model, not by this dialog.
			PButton(
			"CLOSE",
			onClick = {
				confirmClose = null
				model.close(name)
			},
			testTag = "chat-close-yes",
			foreground = Seq1.red400,
			)
			PButton(
			"KEEP IT",
			onClick = { confirmClose = null },
			testTag = "chat-close-no",
			foreground = Seq1.display(0.6f),
			)
		}
		}
	}
	}
}
