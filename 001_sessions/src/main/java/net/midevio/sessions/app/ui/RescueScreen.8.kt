/*
 * Compose screens for the rescue flow: a header that shows the relay state, one row per
 * RescueHost, and a full-screen terminal bound to a TerminalSession. RescueHeader wraps
 * RecoverHeader and adds a preview chip and a coloured state dot, which becomes a sign-in control
 * only in one state. HostRow draws a host's identity and status and passes every tap to onOpen,
 * whether the host is live or not. RescueTerminal collects the session's blocks and connected
 * flows, sizes the remote grid from the space it is given, and runs key and text sends on a
 * coroutine scope tied to the composition.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.core.RescueHost
import net.midevio.sessions.core.TerminalSession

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
        // Live maps to teal and SigningIn to a dimmed display colour; every other state, including
        // SignedOut, falls through to amber.
        val dot = when (state) {
            RelayState.Live -> Seq1.teal
            RelayState.SigningIn -> Seq1.display(0.45f)
            else -> Seq1.amber300
        }
        // The dot is clickable only when the state is SignedOut and a callback was passed.
        // Otherwise it gets no click handler and a different test tag, so tests can tell the two
        // cases apart.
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
    Text(
        text.uppercase(),
        style = mono(10).copy(letterSpacing = 1.5.sp),
        color = Seq1.fgSubtleDynamic(),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

@Composable
private fun EmptyHostRow(loaded: Boolean) {
    // Before the list has loaded, the row shows a loading line. Once loaded, reaching this row
    // means no hosts came back, so it shows the pairing instructions instead.
    val line =
        when {
            !loaded -> "Loading…"
            else -> "No rescue terminals issued yet — run  sudo seq1 grant pair --kind shell  or  --kind mosh  on the box to peer its rescue channel, then pull to refresh."
        }
    Text(
        line,
        style = mono(11),
        color = Seq1.fg3,
        modifier = Modifier.padding(12.dp).testTag("rescue-empty"),
    )
}

@Composable
private fun HostRow(
    h: RescueHost,
    now: Long = System.currentTimeMillis() / 1000,
    onOpen: () -> Unit,
) {
    // Only the exact string "live" counts as live; any other status value, including a different
    // case, renders the offline styling and label.
    val live = h.status == "live"
    Row(
        Modifier
            .fillMaxWidth()
            .background(Seq1.stone900, RoundedCornerShape(8.dp))
            .border(
                1.dp,
                if (live) Seq1.teal400.copy(alpha = 0.3f) else Seq1.stone700,
                RoundedCornerShape(8.dp),
            ).clickable(
                role = Role.Button,
                onClickLabel = if (live) "open rescue terminal on ${h.host}" else "${h.host} is offline — attach when it is back",
                onClick = onOpen,
            ).testTag("rescue-host")
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Identity (host + the kind+phase line) shares the shrinkable end; a long host-id
        // truncates with an ellipsis instead of pushing OPEN off-screen.
        Column(Modifier.weight(1f).semantics(mergeDescendants = true) {}) {
            Text(
                h.host,
                style = mono(13),
                color = Seq1.fg1,
                modifier = Modifier.testTag("rescue-host-name"),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A live host with a blank phase shows "idle", while an offline host ignores its phase
            // entirely. For example, a live "shell" host with a blank phase gives "shell · idle ·
            // " followed by the last-seen text.
            val phase = if (live) h.phase.ifBlank { "idle" } else "idle · no channel"
            val line = "${h.kind} · $phase · ${formatLastSeen(h.last_seen_unix, now)}"
            Text(
                line,
                style = mono(11),
                color = Seq1.fg3,
                modifier = Modifier.testTag("rescue-host-meta"),
            )
        }
        Spacer(Modifier.width(12.dp))
        Text(
            if (live) "← OPEN" else "offline",
            style = mono(11),
            color = if (live) Seq1.accentDynamic() else Seq1.fg3,
            modifier = Modifier.testTag("rescue-open"),
        )
    }
}

@Composable
private fun RescueButton(
    label: String,
    tag: String,
    accent: Boolean = false,
    onClick: () -> Unit,
) {
    // The click label keeps the caller's casing, while the visible text is uppercased, so
    // accessibility services read the label as passed.
    Row(
        Modifier
            .clickable(role = Role.Button, onClickLabel = label, onClick = onClick)
            .testTag(tag)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(
            label.uppercase(),
            style = mono(11).copy(letterSpacing = 1.1.sp),
            color = if (accent) Seq1.accentDynamic() else Seq1.fg2,
        )
    }
}

@Composable
fun RescueTerminal(
    term: TerminalSession,
    h: RescueHost,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Holds the message from the most recent failed text send, and the next successful send clears
    // it.
    var sendError by remember { mutableStateOf<String?>(null) }
    val blocks by term.blocks.collectAsState()
    val connected by term.connected.collectAsState()
    // Mirrors !connected through an effect keyed on connected, so it updates after composition
    // each time the connection flips. It starts false, so the first frame shows no banner until
    // the effect has run.
    var showDisconnected by remember { mutableStateOf(false) }
    DisposableEffect(connected) {
        showDisconnected = !connected
        onDispose {}
    }
    Column(Modifier.fillMaxSize()) {
        RescueHeaderFor(h.host, !connected, onBack)
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // Approximate mono cell size in dp, never below an 80x24 grid.
            val cols = maxOf(80, ((maxWidth.value - 32) / 6.6f).toInt())
            // At 500dp tall, 500 / 14.3 ≈ 34.96, which truncates to 34 rows; anything under about
            // 343dp is held at 24.
            val rows = maxOf(24, (maxHeight.value / 14.299999f).toInt())
            // Keyed on the grid size and the connection flag, so a reconnect re-sends the current
            // size even if the layout has not changed. While disconnected, no resize is sent.
            LaunchedEffect(cols, rows, connected) {
                if (connected) term.resize(cols, rows)
            }
            SelectionContainer {
                TerminalScrollback(blocks, Modifier.fillMaxSize())
            }
            // A send error takes precedence over the disconnected notice, so only one banner shows
            // at a time.
            val err = sendError
                ?: if (showDisconnected) "Not connected. The grant may have ended: go back and tap OPEN again." else null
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
        // Any exception from sendKey is absorbed by runCatching and does not set sendError, unlike
        // the text path below.
        TerminalKeyBar(onKey = { key ->
            scope.launch { runCatching { term.sendKey(key) } }
        })
        TerminalInput(onSend = { text ->
            // Surface a send failure inline rather than swallowing it.
            scope.launch {
                // A success clears any earlier error, and a failure replaces it with the exception
                // message, which shows in the banner above the scrollback.
                runCatching { term.send(text) }
                    .onSuccess { sendError = null }
                    .onFailure { sendError = "Couldn't send — ${it.message}" }
            }
        })
    }
}
