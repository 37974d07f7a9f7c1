/*
 * Renders a status card for one server box and lets the user start recovery actions on it. Three
 * formatting helpers turn a BoxStatus into labels and a one-line signal summary. The card keeps
 * its own state: whether actions are expanded, which action is armed, a busy flag, a result line
 * and a one-time password. The first tap on an action arms it and a second tap on the same action
 * acts. Acting builds an unsigned event, has the host signer sign it, checks the signature locally
 * and sends it through the relay off the main thread, then reports the outcome and calls onChanged
 * on success.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.BoxActionResult
import net.midevio.sessions.core.BoxRecovery
import net.midevio.sessions.core.BoxStatus
import net.midevio.sessions.core.RescueRelay

private val BoxShape = RoundedCornerShape(10.dp)

/** Card label for a box phase: UP / ALIVE / CHECKING / DOWN and the rest. */
fun boxPhaseWord(phase: String): String = when (phase) {
    "healthy" -> "UP"
    "degraded" -> "ALIVE"
    "suspect" -> "CHECKING"
    "down" -> "DOWN"
    "needs_jordan" -> "NEEDS YOU"
    "auto_pressed" -> "PRESSED"
    else -> "?"
}

/**
 * Seconds under 90 are shown as is. Below 5400 (90 min) the value is whole minutes, truncated, so
 * 150 gives "2 min ago". From 5400 up it is whole hours, so 7199 gives "1 h ago". A negative value
 * falls in the first branch.
 */
fun boxAgo(secs: Long?): String = when {
    secs == null -> "never"
    secs < 90 -> "$secs s ago"
    secs < 5400 -> "${secs / 60} min ago"
    else -> "${secs / 3600} h ago"
}

/** The four cheap signals on one line. */
fun boxSignals(s: BoxStatus, now: Long): String {
    // A down canary gets the minutes since canaryDownSince, clamped at zero so a later timestamp
    // never shows negative; now=1000, since=820 gives "down 3 min". With no start time it reads
    // just "down".
    val canary = when (s.canaryOk) {
        true -> "ok"
        false -> "down" + (s.canaryDownSince?.let { " ${(now - it).coerceAtLeast(0) / 60} min" } ?: "")
        null -> "?"
    }
    // An unknown ping reads "n/a" while an unknown canary reads "?", so the two cases stay
    // distinguishable.
    val outside = when (s.pingOk) { true -> "ok"; false -> "none"; null -> "n/a" }
    val server = s.robotPower ?: "?"
    // The order is fixed (outside, heartbeat, ping, power) and the parts are joined with a middle
    // dot.
    return listOf(
        "outside $canary",
        "heartbeat ${boxAgo(s.heartbeatAge)}",
        "ping $outside",
        "power $server",
    ).joinToString(" · ")
}

@Composable
fun BoxRecoveryCard(
    app: AppHost,
    relay: RescueRelay,
    status: BoxStatus,
    now: Long,
    onChanged: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var expanded by remember { mutableStateOf(false) }
    // Holds the id of the action waiting for its second tap, or null when none is armed.
    var armed by remember { mutableStateOf<String?>(null) }
    // The Boolean marks a problem; it picks both the colour and the test tag of the result text.
    var line by remember { mutableStateOf<Pair<String, Boolean>?>(null) } // text to problem?
    var busy by remember { mutableStateOf(false) }
    // Set from a Done result and kept only in remembered state, so it disappears once the card
    // leaves composition.
    var secret by remember { mutableStateOf<String?>(null) } // shown once

    // An armed action disarms itself after 8 s.
    LaunchedEffect(armed) {
        // The effect is keyed on armed, so arming another action restarts the 8 s timer. Clearing
        // armed on confirm cancels the pending delay.
        if (armed != null) {
            delay(8_000)
            armed = null
        }
    }

    val healthy = status.healthy
    // Actions are always listed when the box is not healthy. Nothing sets expanded back to false,
    // so once opened the list stays open.
    val showActions = expanded || !healthy
    // down, needs_jordan and any unknown phase fall to the amber warning colour.
    val phaseColor = when (status.phase) {
        "healthy" -> Seq1.teal
        "auto_pressed" -> Seq1.display(.7f)
        "degraded", "suspect" -> Seq1.display(.7f)
        else -> Seq1.amber300
    }

    fun runAction(id: String) {
        // Taps during an in-flight request are dropped, which also keeps a second request from
        // starting.
        if (busy) return
        // Tapping a different action re-arms to that one instead of acting, so every action needs
        // its own two taps.
        if (armed != id) {
            armed = id // first tap arms; the second one (and one Amber dialog) acts
            return
        }
        // Disarming first stops the label from showing CONFIRM while the request runs.
        armed = null
        busy = true
        line = "Waiting for Amber…" to false
        scope.launch {
            val outcome = runCatching {
                val signer = hostSigner(app)
                // The last argument is true only for a disruptive action on a healthy box, the
                // same condition that shows the "box is answering" warning. The timestamp is Unix
                // seconds.
                val unsigned = BoxRecovery.unsignedAction(
                    signer.pubkey, id, status.server, status.challenge,
                    System.currentTimeMillis() / 1000, healthy && BoxRecovery.disruptive(id),
                )
                val signed = signer.signEvent(unsigned) // Amber consents here
                // If this check throws, runCatching turns it into a failure and the relay is never
                // called.
                BoxRecovery.checkSigned(signed, unsigned) // verify before it leaves the device
                line = "Sending to Hetzner…" to false
                // The network call runs on the IO dispatcher; its result becomes the success value
                // of outcome.
                withContext(Dispatchers.IO) { relay.boxAction(signed, false) }
            }
            // busy is cleared before either outcome is handled, so the buttons re-enable after
            // both success and failure.
            busy = false
            outcome.onSuccess { r ->
                when (r) {
                    is BoxActionResult.Done -> {
                        line = (
                            if (r.dryRun) "Shadow mode: checked, not sent (" + r.calls.joinToString(" ; ") + ")."
                            else "Sent: " + r.calls.joinToString(" ; ") + ". Watch the status."
                        ) to false
                        // Overwrites any earlier value with this result's rescuePassword.
                        secret = r.rescuePassword
                    }

                    is BoxActionResult.Refused -> line = r.reason to true
                }
                // onChanged runs for both Done and Refused, but not when the send or signing
                // failed.
                onChanged()
            }
            // A failure without a message falls back to "Not sent.".
            outcome.onFailure { line = (it.message ?: "Not sent.") to true }
        }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, phaseColor.copy(alpha = .4f), BoxShape)
            .padding(12.dp)
            .testTag("box-card"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Header: the box and its phase.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "THIS BOX · ${status.server}",
                color = Seq1.display(.9f),
                style = mono(13, FontWeight.Bold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            StateDot(boxPhaseWord(status.phase), phaseColor, Modifier.testTag("box-phase"))
        }
        Text(
            status.phase.let { BoxRecovery.phaseWords(it) },
            modifier = Modifier.testTag("box-phase-words"),
            color = Seq1.display(.75f),
            style = mono(11),
        )
        Text(
            boxSignals(status, now),
            modifier = Modifier.testTag("box-signals"),
            color = Seq1.display(.55f),
            style = mono(10),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The held-press reason is hidden while the box is healthy, even if autoBlocked is set.
        status.autoBlocked?.takeIf { !healthy }?.let {
            Text(
                "Automatic press held: $it",
                modifier = Modifier.testTag("box-auto-blocked"),
                color = Seq1.display(.55f),
                style = mono(10),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (status.mode == "shadow") {
            Text(
                "SHADOW MODE: actions are checked, never sent.",
                color = Seq1.lilac,
                style = mono(10, FontWeight.Bold),
            )
        }

        // The toggle only opens the list; there is no way back to the collapsed view.
        if (!showActions) {
            Text(
                "ACTIONS ▸", color = Seq1.display(.45f),
                style = mono(10, FontWeight.Bold, Track.widest),
                modifier = Modifier
                    .clickable(role = Role.Button, onClickLabel = "show box actions") { expanded = true }
                    .padding(vertical = 6.dp)
                    .testTag("box-actions-toggle"),
            )
        } else {
            // The recommended action leads; the rest keep the ACTIONS order.
            val ordered = BoxRecovery.ACTIONS.sortedBy { if (it.id == status.recommended) 0 else 1 }
            ordered.forEach { a ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    val risky = BoxRecovery.disruptive(a.id)
                    val suggested = a.id == status.recommended
                    // Suggested wins over risky, so a recommended disruptive action shows the Main
                    // tone, not Danger.
                    val tone = when {
                        suggested -> Tone.Main
                        risky -> Tone.Danger
                        else -> Tone.Plain
                    }
                    val label = if (armed == a.id) "CONFIRM" else a.label
                    // Every button is disabled while busy, so no action can be armed or confirmed
                    // mid-request.
                    RecoverButton(label, "box-action-${a.id}", tone, !busy) { runAction(a.id) }
                    Spacer(Modifier.width(10.dp))
                    Text(
                        when {
                            // The branch order matters: the warning applies only to an armed risky
                            // action on a healthy box. The same action armed on a down box gets
                            // the plain confirm prompt.
                            armed == a.id && healthy && risky ->
                                "The box is answering. Tap CONFIRM to ${a.label.lowercase()} it anyway."
                            armed == a.id ->
                                "Tap CONFIRM, then approve in Amber. ${a.says}"
                            suggested ->
                                "Suggested. ${a.says}"
                            else -> a.says
                        },
                        modifier = Modifier.weight(1f).testTag("box-action-says-${a.id}"),
                        color = if (armed == a.id) Seq1.amber300 else Seq1.display(.5f),
                        style = mono(10),
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }

        // Problems and normal results use different tags and colours but the same slot, so each
        // new line replaces the previous one.
        line?.let { (text, problem) ->
            Text(
                text, modifier = Modifier.testTag(if (problem) "box-problem" else "box-result"),
                color = if (problem) Seq1.amber300 else Seq1.display(.7f),
                style = mono(11),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
        secret?.let {
            // The selection container lets the user copy the password.
            SelectionContainer {
                Text(
                    "Rescue password (shown once): $it",
                    modifier = Modifier.testTag("box-rescue-password"),
                    color = Seq1.teal,
                    style = mono(11, FontWeight.Bold),
                )
            }
        }
    }
}
