package net.midevio.sessions.app.ui

import net.midevio.sessions.core.TermBlock
import androidx.compose.runtime.State
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import net.midevio.kit.core.AuthError
import net.midevio.kit.core.NostrSigner
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.BoxStatus
import net.midevio.sessions.core.GrantResult
import net.midevio.sessions.core.Rescue
import net.midevio.sessions.core.RescueE2e
import net.midevio.sessions.core.RescueHost
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.StickKey
import net.midevio.sessions.core.TerminalPalette
import net.midevio.sessions.core.TerminalRenderer
import net.midevio.sessions.core.TerminalSession

private val RescueShape = RoundedCornerShape(10.dp)

const val RESCUE_PREVIEW_WARNING: String =
    "rescue-preview — end-to-end encrypted, but not yet drilled on bare hardware."

/** Height of one row in the host list. */
private val HostRowHeight = 64.dp

/**
 * A [NostrSigner] carrying this device's identity pubkey; signing is delegated to
 * [AppHost.signEvent]. Fails if the device holds no identity.
 */
fun hostSigner(app: AppHost): NostrSigner {
    // With no identity this throws IllegalStateException.
    val pk = checkNotNull(app.identityPubkey) {
        "This device holds no Nostr identity. Sign in to Sessions on it first."
    }
    return object : NostrSigner {
        /**
         * The pubkey is read once when the signer is built and won't follow a later identity
         * change.
         */
        override val pubkey: String = pk

        override suspend fun signEvent(unsignedEventJson: String): String =
            app.signEvent(unsignedEventJson)
    }
}

/**
 * A wake time as relative language ("44 min ago", not "00:44"). A Unix-seconds number in [v]
 * is measured against [nowSecs]; any other non-blank string is passed through as is, and
 * anything else yields null.
 */
fun rescueAgo(v: JsonElement?, nowSecs: Long): String? {
    val p = v as? JsonPrimitive ?: return null
    p.longOrNull?.let { secs ->
        val delta = (nowSecs - secs).coerceAtLeast(0L)
        // Times ahead of nowSecs clamp to zero and show "just now"; 5400 seconds gives "1 h 30 min
        // ago", and 90000 gives "1 days ago".
        return if (delta < 60) "just now"
        else if (delta < 3600) "${delta / 60} min ago"
        else if (delta < 86_400) "${delta / 3600} h ${(delta % 3600) / 60} min ago"
        else "${delta / 86_400} days ago"
    }
    val s = p.content
    // JsonNull's content is the text "null", so it yields null here rather than being shown.
    return s.takeUnless { it.isBlank() || it == "null" }
}

/** Unix seconds rendered as a local clock time in this machine's time zone, to the minute. */
fun rescueClock(unixSecs: Long): String =
    Instant.ofEpochSecond(unixSecs)
        .atZone(ZoneId.systemDefault())
        .toLocalTime()
        .truncatedTo(ChronoUnit.MINUTES)
        .toString()

@Composable
fun RescueScreen(
  app: AppHost,
  wide: Boolean,
  onBack: () -> Unit,
  /** Injectable relay, for beds. By default the screen keeps one relay for its whole life. */
  rescueRelay: RescueRelay? = null,
) {
  val relay = remember(rescueRelay) { rescueRelay ?: RescueRelay(app.http, { hostSigner(app) }) }
  val scope = rememberCoroutineScope()
  var hosts by remember { mutableStateOf<List<RescueHost>?>(null) }
  var listProblem by remember { mutableStateOf<String?>(null) }
  var signInProblem by remember { mutableStateOf<String?>(null) }
  var signingIn by remember { mutableStateOf(false) }
  val stepState = remember { mutableStateOf<RescueStep>(RescueStep.Idle) }
  var step by stepState
  // If RescueHold reports a current host and channel, the screen opens straight into the held
  // view, with no sign-in wait or listing first.
  val heldState = remember { mutableStateOf(RescueHold.current()?.let { it.host to it.channel }) }
  var held by heldState
  // now-seconds, ticked once a second while no channel is held, so the boxes' vitals ("42s
  // ago" → "2m ago") stay honest between reports.
  var now by remember { mutableStateOf(System.currentTimeMillis() / 1000) }
  var box by remember { mutableStateOf<BoxStatus?>(null) }
  // Seconds until the next box poll; 0 polls at once.
  var boxPoll by remember { mutableStateOf(0) }

  fun signIn() {
    // Taps made while a sign-in is in flight are ignored.
    if (signingIn) return
    signingIn = true
    signInProblem = null
    scope.launch {
      when (val r = relay.signIn()) {
        is RescueRelay.Signed.Out -> signInProblem = "signed out (${r.reason} ${r.code})"
        is RescueRelay.Signed.Offline -> signInProblem = "offline — ${r.reason}"
        else -> { }
      }
      // This is cleared for every outcome. A success leaves signInProblem null.
      signingIn = false
    }
  }

  // Close the relay when the screen leaves composition.
  DisposableEffect(Unit) { onDispose { relay.close() } }

  // Sign in once when the screen opens. Failing is quiet — the status line says why.
  LaunchedEffect(Unit) {
    // An injected relay may already be signed in, so no second sign-in is started then.
    if (!relay.isSignedIn) signIn()
  }

  // While no channel is held: the subscription lists every published box within seconds, the
  // box row is polled once a minute (or at once when [boxPoll] is reset to 0), and [now] ticks
  // once a second. A held channel keeps itself fresh, so none of this runs then.
  LaunchedEffect(held) {
    // LaunchedEffect keys on held, so dropping a channel (held back to null) restarts this loop
    // and the subscription. While a channel is held, both are cancelled.
    if (held != null) return@LaunchedEffect
    launch {
      while (true) {
        now = System.currentTimeMillis() / 1000
        if (boxPoll <= 0) {
          // This is set before the poll suspends, so a reset to 0 that arrives while the poll is
          // in flight is not overwritten and triggers the next poll. Worked example: 60 is counted
          // down one per second to 0 and polled on the following tick, so polls land about 61
          // seconds apart.
          boxPoll = 60
          when (val r = relay.pollRendezvous()) {
            // A host listing carries no box status: it is read from the relay beside it.
            is RescueRelay.Listed.Rows -> runCatching { relay.boxStatus() }.onSuccess { box = it }
            is RescueRelay.Listed.Offline -> { }
            is RescueRelay.Listed.Signout -> { }
          }
        } else {
          boxPoll--
        }
        delay(1_000)
      }
    }
    // collect suspends here for as long as the effect runs. The ticker above runs beside it as a
    // child coroutine and is cancelled with it.
    relay.watchRendezvous(onStatus = { snap -> box = snap.box }).collect { result ->
      when (result) {
        is RescueRelay.Listed.Rows -> {
          listProblem = null
          hosts = result.rows
        }
        is RescueRelay.Listed.Offline -> listProblem = "offline — ${result.reason}"
        is RescueRelay.Listed.Signout -> listProblem = "signed out (${result.code})"
      }
    }
  }

  // Open the rescue channel to a verified host: sign a grant, send it, and on a grant hold the
  // channel, which opens the server screen.
  fun openHost(h: RescueHost) {
    // While a channel is held, further opens are ignored.
    if (held != null) return
    onOpenHost(h, scope, stepState, heldState, app, relay)
  }

  // Held → the server takes the whole screen.
  held?.let { (h, channel) ->
    PlatformBackHandler { held = null }
    // Clearing held brings the list back and restarts its polling.
    RescueServer(app, relay, h, channel, wide = wide, onBack = { held = null })
    // While a channel is held, the list, the header and the status line are not composed at all.
    return
  }

  // The order sets precedence: an in-flight sign-in hides an earlier sign-in problem, and a
  // sign-in problem outranks a listing problem.
  val status = when {
    signingIn -> RelayState.SigningIn
    signInProblem != null -> RelayState.SignedOut
    listProblem != null -> RelayState.Offline
    else -> RelayState.Live
  }
  Column(
    modifier = Modifier.fillMaxSize().background(Seq1.stone900).testTag("rescue-screen"),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    RescueHeader(
      title = "RESCUE",
      backLabel = "Close rescue",
      backTag = "rescue-close",
      onBack = onBack,
      state = status,
      onSignIn = { signIn() },
    )
    Box(
      modifier = Modifier.fillMaxWidth().weight(1f),
      contentAlignment = Alignment.TopCenter,
    ) {
      Column(
        modifier = Modifier
          .then(if (wide) Modifier.widthIn(max = 560.dp) else Modifier)
          .fillMaxWidth().verticalScroll(rememberScrollState())
          .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        // The box's own status leads, above the server list.
        box?.let { s ->
          SectionLabel("THE BOX")
          // Setting boxPoll to 0 makes the ticker poll on its next pass, within about a second,
          // instead of waiting out the minute.
          BoxRecoveryCard(app, relay, s, now) { boxPoll = 0 }
          Spacer(Modifier.height(8.dp))
        }
        val list = hosts
        SectionLabel("SERVERS" + if (list.isNullOrEmpty()) "" else " · ${list.size}")
        if (list.isNullOrEmpty()) {
          // A null list means nothing has been listed yet, and an empty list means a listing came
          // back with no hosts. Only the second counts as signed in.
          EmptyHostRow(loaded = list != null)
        } else {
          list.forEach { h ->
            val ok = remember(h.eph, h.host.stick, app.identityPubkey) {
              StickKey.verifiesHost(h.host.stick, h.eph, app.identityPubkey)
            }
            HostRow(h, now = now, onOpen = if (ok) ({ openHost(h) }) else null)
          }
        }
        // The status line: steps and refusals, in Amber; empty board keeps slot height.
        Box(Modifier.fillMaxWidth().heightIn(min = 32.dp), contentAlignment = Alignment.TopStart) {
          // An open step (busy or problem) outranks sign-in and listing problems on this single
          // line.
          val (line, color, tag) = when {
            step is RescueStep.Problem ->
              Triple((step as RescueStep.Problem).line, Seq1.amber300, "rescue-problem")
            step is RescueStep.Busy ->
              Triple((step as RescueStep.Busy).line, Seq1.display(0.7f), "rescue-busy")
            signInProblem != null ->
              Triple(
                signInProblem!!, Seq1.amber300, "rescue-signin-problem",
              )
            listProblem != null ->
              Triple(listProblem!!, Seq1.amber300, "rescue-list-problem")
            signingIn -> Triple(
              "Signing in to the rescue relay…", Seq1.display(0.45f), "rescue-signing-in",
            )
            else -> Triple(
              "Boot the server from a stick written by Sessions; it appears here within " +
                "seconds. Tap OPEN.",
              Seq1.display(0.45f),
              "rescue-explain",
            )
          }
          Text(
            line,
            modifier = Modifier.testTag(tag),
            color = color,
            style = mono(11),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
          )
        }
      }
    }
  }
}

@Composable
private fun RescueHeader(
    title: String,
    backLabel: String,
    backTag: String,
    onBack: () -> Unit,
    state: RelayState,
    onSignIn: (() -> Unit)? = null,
) {
    RecoverHeader(title = title, backLabel = backLabel, backTag = backTag, onBack = onBack) {
        PreviewChip(
            "rescue-preview-banner",
            "rescue-preview — end-to-end encrypted, but not yet drilled on bare hardware.",
        )
        // Every state other than Live and SigningIn falls through to amber.
        val dot = when (state) {
            RelayState.Live -> Seq1.teal
            RelayState.SigningIn -> Seq1.display(0.45f)
            else -> Seq1.amber300
        }
        // The dot is tappable only while signed out and when a sign-in callback was passed.
        // Otherwise it is a plain status with a different test tag.
        val tap = state == RelayState.SignedOut && onSignIn != null
        val tapMod =
            if (tap) {
                Modifier
                    .clickable(role = Role.Button, onClickLabel = "sign in to the rescue relay") { onSignIn?.invoke() }
                    .testTag("rescue-signin")
            } else {
                Modifier.testTag("rescue-relay-state")
            }
        StateDot(state.word, dot, tapMod.padding(vertical = 8.dp))
    }
}

@Composable
private fun SectionLabel(text: String) {
    val widest = Track.widest
    Text(
        text = text,
        color = Seq1.display(0.45f),
        style = mono(10, FontWeight.Bold, widest),
    )
}

@Composable
private fun EmptyHostRow(loaded: Boolean) {
    // Fixed at HostRowHeight so the empty row occupies the same space as a host row. The text is
    // therefore capped at two lines with an ellipsis.
    val modifier = Modifier
        .fillMaxWidth()
        .height(HostRowHeight)
        .border(1.dp, Seq1.display(0.08f), RescueShape)
        .padding(horizontal = 12.dp)
    // The "rescue-none" tag is set only after loading, so tests never match the "Looking…"
    // placeholder.
    Box(
        modifier = if (loaded) modifier.testTag("rescue-none") else modifier,
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = if (!loaded) "Looking…"
            else "None yet. A server booted from the stick appears here a few seconds after it reaches the network.",
            color = Seq1.display(0.45f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = mono(11),
        )
    }
}

/**
 * A null onOpen marks a host without a verified stick: dim border, an amber warning line, and no
 * OPEN button.
 */
@Composable
private fun HostRow(h: RescueHost, now: Long, onOpen: (() -> Unit)? = null) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(HostRowHeight)
            .border(
                1.dp,
                if (onOpen != null) Seq1.teal.copy(0.35f) else Seq1.display(0.12f),
                RescueShape
            )
            .padding(start = 12.dp, top = 8.dp, end = 8.dp, bottom = 8.dp)
            .testTag("rescue-host-${h.id}"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            // One node so TalkBack reads the row as a single line.
            Modifier
                .weight(1f)
                .fillMaxSize()
                .semantics(mergeDescendants = true) {},
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    h.host.hostname.ifBlank { "(no hostname)" },
                    // Takes the slack so a long hostname ellipsizes before the badge yields.
                    Modifier.weight(1f),
                    color = Seq1.display(0.90f),
                    style = mono(13, FontWeight.Bold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                // A pairing window that is still open outranks DRILL.
                val paired = h.granted_until?.takeIf { it > now }
                // Only one badge shows, in this order: reinstall, then unlock, then a still-open
                // pairing window, then DRILL. A host with boot state "reinstall" or "unlock" never
                // shows PAIRED, even inside its window.
                if (h.host.boot == "reinstall") {
                    Text(
                        "REINSTALLING", Modifier.testTag("rescue-reinstalling-${h.id}"),
                        color = Seq1.amber300,
                        style = mono(9, FontWeight.Bold, Track.widest)
                    )
                } else if (h.host.boot == "unlock") {
                    Text(
                        "NEEDS UNLOCK", Modifier.testTag("rescue-unlock-badge-${h.id}"),
                        color = Seq1.amber300,
                        style = mono(9, FontWeight.Bold, Track.widest)
                    )
                } else if (paired != null) {
                    Text(
                        "PAIRED · ${rescueClock(paired)}", color = Seq1.teal,
                        style = mono(9, FontWeight.Bold, Track.widest)
                    )
                } else if (h.drill) {
                    Text(
                        "DRILL", color = Seq1.lilac,
                        style = mono(9, tracking = Track.widest)
                    )
                }
            }
            // Blank parts are dropped before joining so no stray separator appears. For example,
            // product "X" with IPs a and b gives "X · a b", and a blank product with no IPs gives
            // "—".
            Text(
                listOf(
                    h.host.product,
                    h.host.ips.joinToString(" ")
                ).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "—" },
                color = Seq1.display(0.60f),
                style = mono(10),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // rescueAgo may give null, and then the "up" part is dropped and the line reads just
            // "VERIFIED STICK". The unverified branch never shows uptime.
            val up = rescueAgo(h.connected_at, now)?.let { "up $it" }
            if (onOpen != null) {
                Text(
                    listOfNotNull("VERIFIED STICK", up).joinToString(" · "),
                    Modifier.testTag("rescue-verified-${h.id}"),
                    color = Seq1.teal,
                    style = mono(10, FontWeight.Bold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            } else {
                // No verified stick for this host: a warning, not an action.
                Text(
                    "NOT VERIFIED · write the stick again from Recover",
                    Modifier.testTag("rescue-unverified-${h.id}"),
                    color = Seq1.amber300,
                    style = mono(10, FontWeight.Bold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The button sits outside the merged Column, so it stays its own focus target for
        // TalkBack.
        if (onOpen != null) {
            Spacer(Modifier.width(8.dp))
            RescueButton(
                "OPEN", "rescue-open-${h.id}", accent = true, onClick = onOpen
            )
        }
    }
}

/**
 * accent only picks the tone. Label, tag and click pass through unchanged.
 */
@Composable
private fun RescueButton(label: String, tag: String, accent: Boolean = false, onClick: () -> Unit) =
    RecoverButton(label, tag, if (accent) Tone.Main else Tone.Plain, onClick = onClick)

/** Interactive terminal for a rescue host. */
@Composable
fun RescueTerminal(term: TerminalSession, h: RescueHost, onBack: () -> Unit) {
    // The renderer and the send state must survive recomposition. Keyed by host so they
    // are rebuilt only when the rescue target itself changes.
    val renderer = remember(h.id) { TerminalRenderer(TerminalPalette.dark) }
    val scope = rememberCoroutineScope()
    val sendError = remember(h.id) { mutableStateOf<String?>(null) }

    // Render the current screen as blocks off the main thread; only the latest screen is kept.
    // Keyed on the terminal it reads, so a new channel's session is the one shown.
    val blockFlow = remember(term) {
        // Equal consecutive screens are dropped before rendering, so an unchanged screen costs no
        // block transform.
        term.screens()
            .distinctUntilChanged()
            .conflate()
            .map { transformBlocks(renderer, it) }
            .flowOn(Dispatchers.Default)
    }
    // Starts empty, so the terminal area shows nothing until the first screen has been
    // transformed.
    val blocks = blockFlow.collectAsState(initial = emptyList())
    // Debounced connection state: "disconnected" shows only after the link stays down.
    val connected = term.connected.collectAsState()
    // Starts hidden for each host, so Offline appears only after the debounce has elapsed.
    val showDisconnected = remember(h.id) { mutableStateOf(false) }
    // Keyed on the connection value, so a reconnect cancels the pending delay and a drop shorter
    // than 3s never shows Offline.
    LaunchedEffect(connected.value) {
        if (connected.value) {
            showDisconnected.value = false
        } else {
            delay(3000) // 3s debounce
            showDisconnected.value = true
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().background(Seq1.termBg).imePadding()
            .testTag("rescue-terminal"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        RescueHeader(
            title = h.host.hostname.ifBlank { h.id }.uppercase(),
            backLabel = "Back to the server",
            backTag = "rescue-terminal-back",
            onBack = onBack,
            state = if (showDisconnected.value) RelayState.Offline else RelayState.Live,
        )
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            RescueTerminalArea(connected, term, blocks, sendError, showDisconnected, this)
        }
        // Remembered so KeyBar receives the same lambda across recompositions; rebuilt only when
        // the scope or session changes.
        val sendKey = remember(scope, term) {
            { id: String -> launchRescueKey(scope, term, id) }
        }
        KeyBar(sendKey)
        TermComposer(
            { },
            remember(scope, sendError, term) {
                { text: String -> launchRescueText(scope, term, sendError, text) }
            },
            "rescue:${h.id}",
            false,
            null
        )
    }
}

/** One screen of the rescue terminal as blocks. */
private fun transformBlocks(renderer: TerminalRenderer, screen: String): List<TermBlock> = renderer.render(screen)

/**
 * The terminal area: keeps the remote grid at the area's size, shows the scrollback and one
 * problem line over it.
 */
@Composable
private fun RescueTerminalArea(
    connected: State<Boolean>,
    term: TerminalSession,
    blocks: State<List<TermBlock>>,
    sendError: MutableState<String?>,
    showDisconnected: MutableState<Boolean>,
    box: BoxWithConstraintsScope,
) = with(box) {
    // Approximate mono cell size in dp, never below an 80x24 grid.
    val cols = maxOf(80, ((maxWidth.value - 32) / 6.6f).toInt())
    val rows = maxOf(24, (maxHeight.value / 14.299999f).toInt())
    // Keyed on connected as well as size, so the grid is sent again after a reconnect.
    LaunchedEffect(cols, rows, connected.value) {
        resizeTerminalIfConnected(term, cols, rows, connected)
    }
    SelectionContainer {
        TerminalScrollback(blocks.value, Modifier.fillMaxSize())
    }
    // A send error takes precedence over the disconnected notice.
    val err = sendError.value
        ?: if (showDisconnected.value) "Not connected. The grant may have ended: go back and tap OPEN again." else null
    if (err != null) {
        Text(
            err,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(12.dp)
                .fillMaxWidth()
                .background(Seq1.stone950.copy(alpha = 0.92f), RoundedCornerShape(6.dp))
                .border(1.dp, Seq1.termError.copy(alpha = 0.3f), RoundedCornerShape(6.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .testTag("rescue-terminal-problem"),
            color = Seq1.termError,
            style = mono(11),
        )
    }
}

/** A key from the key bar; failures are dropped. */
private fun launchRescueKey(scope: CoroutineScope, term: TerminalSession, key: String) {
    scope.launch { sendRescueKey(term, key) }
}

/** Composer text; a failure shows on the problem line. */
private fun launchRescueText(
    scope: CoroutineScope,
    term: TerminalSession,
    sendError: MutableState<String?>,
    text: String,
) {
    scope.launch { sendRescueText(term, text, sendError) }
}

/** The rendered blocks of a rescue terminal, kept scrolled to the newest. */
@Composable
internal fun TerminalScrollback(blocks: List<TermBlock>, modifier: Modifier = Modifier) {
    val list = rememberLazyListState()
    LaunchedEffect(blocks.size) {
        if (blocks.isNotEmpty()) list.scrollToItem(blocks.size - 1)
    }
    LazyColumn(modifier, state = list) {
        items(blocks) { block ->
            when (block) {
                is TermBlock.Prose -> Column { block.items.forEach { ProseItemView(it) } }
                is TermBlock.Technical -> Column { block.lines.forEach { TermLineView(it) } }
            }
        }
    }
}

@Composable
fun RescueHeaderFor(title: String, offline: Boolean, onBack: () -> Unit) =
    RescueHeader(
        title = title,
        backLabel = "Back to rescue",
        backTag = "rescue-server-back",
        onBack = onBack,
        state = if (offline) RelayState.Offline else RelayState.Live,
    )

private fun openHost(
    scope: CoroutineScope,
    step: MutableState<RescueStep>,
    open: MutableState<Pair<RescueHost, RescueE2e.Channel>?>,
    app: AppHost,
    relay: RescueRelay,
    host: RescueHost,
    typed: String,
) {
    // A grant already in flight blocks a second tap, which would sign again and ask for another
    // touch.
    if (step.value is RescueStep.Busy) return

    // Already granted inside this hold: open the terminal again with no new grant and no second
    // touch.
    RescueHold.current()?.let { held ->
        if (held.host.id == host.id) {
            open.value = held.host to held.channel
            return
        }
    }

    // A host with no known fingerprint cannot be granted against. Refuse before signing rather
    // than after a touch.
    if (!Rescue.printable(host.host.fp)) {
        step.value = RescueStep.Problem("That server reported no usable fingerprint, so it cannot be granted.")
        return
    }
    scope.launch {
        step.value = RescueStep.Busy("Waiting for Amber…")
        // Recorded with the hold only when the host actually granted.
        var grantedAt = 0L
        runCatching {
            val me = hostSigner(app)
            // Unix seconds; the grant expires 3600 seconds later, so now = 1000 gives expiration =
            // 4600.
            val now = System.currentTimeMillis() / 1000
            // The hold records the signing time, not the time the host answered.
            grantedAt = now
            val e2e = RescueE2e.newSecret()
            val grant =
                Rescue.unsignedGrant(
                    pubkey = me.pubkey,
                    ephHex = host.eph.lowercase(),
                    code = typed,
                    fp = host.host.fp,
                    e2eHex = RescueE2e.publicHex(e2e),
                    createdAt = now,
                    expiresAt = now + 3600L,
                )
            val signed = me.signEvent(grant)
            val ev = Rescue.checkSignedGrant(signed, grant)
            // The channel is bound to the signed event's id, so it can only be built after
            // signing; a missing id throws inside runCatching and ends as a Problem.
            val chan = RescueE2e.appChannel(e2e, host.eph.lowercase(), ev["id"]!!.jsonPrimitive.content)
            step.value = RescueStep.Busy(
                "Asking ${host.host.hostname.ifBlank { host.id }} to open… " +
                    "If a security key is plugged into it, touch it now.",
            )
            // The relay exchange runs off the main thread; only a Granted verdict opens the
            // terminal and is kept in the hold.
            val verdict = withContext(Dispatchers.IO) { grantHost(relay, host, signed) }
            verdict to chan
        }
            .onSuccess { (verdict, chan) ->
                when (verdict) {
                    is GrantResult.Granted -> {
                        step.value = RescueStep.Idle
                        open.value = host to chan
                        RescueHold.keep(host, chan, grantedAt)
                    }
                    is GrantResult.Refused -> step.value = RescueStep.Problem(verdict.reason)
                }
            }
            .onFailure { step.value = RescueStep.Problem(it.message ?: "The grant could not be sent.") }
    }
}
/**
 * The pairing code is derived from the host's ephemeral key instead of being typed.
 */
private fun onOpenHost(
    host: RescueHost,
    scope: CoroutineScope,
    step: MutableState<RescueStep>,
    open: MutableState<Pair<RescueHost, RescueE2e.Channel>?>,
    app: AppHost,
    relay: RescueRelay,
) = openHost(scope, step, open, app, relay, host, Rescue.pairingCode(host.eph))
