package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.BoxStatus
import net.midevio.sessions.core.RescueHost
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.StickKey

@Composable
fun RescueScreen(
  app: AppHost,
  wide: Boolean,
  onClose: () -> Unit,
  /** Injectable relay, for beds. By default the screen keeps one relay for its whole life. */
  relay: RescueRelay = remember { RescueRelay(app.http) { app.signingSeed() } },
) {
  val scope = rememberCoroutineScope()
  var hosts by remember { mutableStateOf<List<RescueHost>?>(null) }
  var listProblem by remember { mutableStateOf<String?>(null) }
  var signInProblem by remember { mutableStateOf<String?>(null) }
  var signingIn by remember { mutableStateOf(false) }
  var step by remember { mutableStateOf<RescueStep>(RescueStep.Idle) }
  // If RescueHold reports a current host and channel, the screen opens straight into the held
  // view, with no sign-in wait or listing first.
  var held by remember { mutableStateOf(RescueHold.current()?.let { it.host to it.channel }) }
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
            is RescueRelay.Listed.Rows -> box = boxStatusFrom(r.rows)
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
          // The single batch of rows is wrapped in a list because flattenHosts takes a list of
          // batches.
          hosts = flattenHosts(listOf(result.rows))
        }
        is RescueRelay.Listed.Offline -> listProblem = "offline — ${result.reason}"
        is RescueRelay.Listed.Signout -> listProblem = "signed out (${result.code})"
      }
    }
  }

  // Open the rescue channel to a verified host.
  fun openHost(h: RescueHost) {
    // While a channel is held, further opens are ignored.
    if (held != null) return
    scope.launch {
      // Nothing is instant from here; this names what happens next.
      step = RescueStep.Busy("Opening an encrypted channel to ${h.host.name}…")
      when (val r = relay.openChannel(h.eph)) {
        is RescueRelay.Opened.Tunnel -> {
          val channel = r.channel
          // No exit can be presented over the channel yet, so it is closed again.
          channel.close()
          step = RescueStep.Problem(
            "${h.host.name}: channel opened, but this build cannot present an exit yet " +
              "(the stake ritual lands with the bailer protocol) — closed again.",
          )
        }
        is RescueRelay.Opened.Armed -> step = RescueStep.Problem(
          // Shows the raw verdict.
          "${h.host.name}: that path reached the box but the press did not happen " +
            "(${r.armReason}) — tap OPEN to retry.",
        )
        is RescueRelay.Opened.Refused -> step = RescueStep.Problem(
          // The relay's refusal text, as it is.
          r.reason,
        )
        is RescueRelay.Opened.Signout -> step = RescueStep.Problem(
          // Shows the raw code and reason, with the retry hint.
          "${h.host.name}: signed out (rendezvous_auth ${r.code} · ${r.reason}) — session " +
            "trouble, not the rescue key. Tap OPEN to retry.",
        )
        is RescueRelay.Opened.Offline -> step = RescueStep.Problem(
          "${h.host.name}: offline (${r.reason}).",
        )
      }
    }
  }

  // Held → the server takes the whole screen.
  held?.let { (h, channel) ->
    PlatformBackHandler { held = null }
    // Clearing held brings the list back and restarts its polling.
    RescueServer(app, relay, h, channel, wide = wide, onClose = { held = null })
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
      closeLabel = "Close rescue",
      closeTag = "rescue-close",
      onClose = onClose,
      relayState = status,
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
          EmptyHostRow(signedIn = list != null)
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
