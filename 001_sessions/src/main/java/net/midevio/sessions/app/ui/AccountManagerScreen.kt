package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.loginPulse
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.r4
import net.midevio.kit.ui.warmBreathe
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.AccountMgrState

/** Full-screen Account Manager: a native header (close · active account · RESET), a terminal on the
 *  server's tmux session `account-mgr`, a status toast, and a bottom controls sheet:
 *  [/LOGIN or OPEN][WAKE][MOSH] plus a healing-resume line when the healer has gated an account.
 */
@Composable
fun AccountManagerScreen(vm: SessionsViewModel, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<AccountMgrState?>(null) }
    var ready by remember { mutableStateOf(false) }      // session ensured → mount the terminal
    val hintState = remember { mutableStateOf<String?>(null) }
    var hint by hintState
    var resetStage by remember { mutableStateOf(0) }     // 0 idle, 1 confirm, 2 resetting
    var waking by remember { mutableStateOf(false) }
    var resuming by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }
    var termKey by remember { mutableStateOf(0) }        // bump to remount the terminal after a reset

    fun flash(msg: String) { flash(scope, hintState, msg) }

    suspend fun refresh() {
        // A failed fetch keeps the last known state. Until the first success, state stays null and
        // the header shows the "no account declared" line.
        runCatching { vm.api.accountMgrState() }.onSuccess { state = it }
    }

    // This runs once while the screen is in composition. Leaving the screen cancels the effect,
    // which is the only thing that stops the polling loop.
    LaunchedEffect(Unit) {
        // A failed ensure-session is swallowed and the terminal still mounts. ensure-session runs
        // before ready is set, so the terminal attaches only after the session has been requested.
        try { vm.api.accountMgrAction("ensure-session") } catch (_: Throwable) {}
        ready = true
        // poll the state every 3s
        while (true) { refresh(); delay(3_000) }
    }
    // reset auto-disarms after 3s
    LaunchedEffect(resetStage) { if (resetStage == 1) { delay(3_000); if (resetStage == 1) resetStage = 0 } }

    Column(Modifier.fillMaxSize().background(Seq1.stone900)) {
        // ── header: close (leading ←) · active account · RESET. /LOGIN+WAKE+MOSH live in the controls sheet. ──
        Row(
            Modifier
                .statusBarsPadding()
                .fillMaxWidth()
                .padding(start = 12.dp, end = 16.dp, top = 12.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Ic.left, contentDescription = "Close account manager", tint = Seq1.display(0.4f),
                modifier = Modifier.size(32.dp).clickable { onClose() }.padding(8.dp))
            Icon(Ic.key, null, tint = Seq1.teal, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text("ACCOUNT", color = Seq1.display(0.7f), style = mono(12, tracking = Track.widest))
                // The header shows the first account flagged isCurrent. The italic line appears
                // when state is null, when no account is current, or when its email is null.
                state?.accounts?.firstOrNull { it.isCurrent }?.email?.let {
                    Text(it, color = Seq1.teal, style = mono(11), maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                } ?: Text("no account declared — pick one below after you log in", color = Seq1.display(0.35f),
                    style = mono(11).copy(fontStyle = FontStyle.Italic),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // RESET sits in the header; /LOGIN+WAKE+MOSH live in the sheet below.
            val (rl, rc, rb) = when (resetStage) {
                1 -> Triple("CONFIRM", Seq1.amber300, Seq1.amber400.copy(alpha = 0.7f))
                2 -> Triple("RESETTING", Seq1.teal(0.8f), Seq1.teal(0.4f))
                else -> Triple("RESET", Seq1.display(0.55f), Seq1.display(0.25f))
            }
            // The button is disabled in stage 2, so a reset already in progress cannot be started
            // again.
            Row(
                Modifier.border(1.dp, rb, r4)
                    .background(if (resetStage == 1) Seq1.amber400.copy(alpha = 0.10f) else Color.Transparent, r4)
                    .clickable(enabled = resetStage != 2) {
                        // A first tap only arms CONFIRM. A second tap within the 3s auto-disarm
                        // window starts the reset.
                        if (resetStage == 0) { resetStage = 1 } else {
                            // Clearing ready unmounts the terminal while the reset runs.
                            // resetTerminal restores ready through setReady, remounts through
                            // bumpKey and sets the stage back through onRecover.
                            resetStage = 2; ready = false
                            scope.launch { resetTerminal(vm, setReady = { ready = it }, onRecover = { resetStage = it }, scope = scope, flash = { flash(it) }, bumpKey = { termKey++ }) }
                        }
                    }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Ic.refresh, null, tint = rc, modifier = Modifier.size(12.dp))
                Spacer(Modifier.width(4.dp))
                Text(rl, color = rc, style = mono(10, tracking = Track.widest))
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Seq1.display(0.10f)))

        // ── terminal fills the remaining space: the pty of tmux `account-mgr` ──
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (ready) {
                // key(termKey) remounts the terminal when a reset bumps termKey.
                key(termKey) {
                    TerminalView(vm, "account-mgr", false, {}, false)
                }
            } else {
                Text("Preparing terminal…", color = Seq1.display(0.4f), style = mono(12),
                    modifier = Modifier.align(Alignment.Center))
            }
        }

        // ── status toast (above the controls) ──
        AnimatedVisibility(hint != null, enter = fadeIn(), exit = fadeOut()) {
            Text(
                hint ?: "",
                color = Seq1.teal(0.9f), style = mono(11), textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().background(Seq1.teal(0.05f)).border(1.dp, Seq1.teal(0.2f)).padding(vertical = 6.dp),
            )
        }

        // ── bottom CONTROLS sheet: /LOGIN · WAKE · MOSH (+ healing-resume when gated) ──
        Column(
            Modifier.fillMaxWidth()
                .background(Seq1.stone900.copy(alpha = 0.6f))
                .navigationBarsPadding()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // ACCOUNT-HEALING resume line — only when the healer has gated an account.
            state?.healerGate?.let { g ->
                if (g.anyExhausted) {
                    Text(
                        if (resuming) "Resuming healer…" else "Resume healing · ${g.exhaustedModels.joinToString("/")} gated".uppercase(),
                        color = Seq1.amber300, style = mono(10, tracking = Track.widest), textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().background(Seq1.amber400.copy(alpha = 0.10f), r4)
                            .border(1.dp, Seq1.amber400.copy(alpha = 0.6f), r4)
                            .clickable(enabled = !resuming) {
                                // resuming is set before launching, which disables the line
                                // against repeat taps. resumeHealing clears it through setRunning.
                                resuming = true
                                scope.launch { resumeHealing(vm, setRunning = { resuming = it }, scope = scope, flash = { flash(it) }, reloadMgr = { r -> state = r }) }
                            }.padding(vertical = 8.dp),
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // /LOGIN, or OPEN the login URL in the system browser once the state reports one.
                state?.loginUrl?.let { u ->
                    ActionBtn(Ic.login, "OPEN", Seq1.amber400.copy(alpha = 0.9f * loginPulse() + 0.1f), Seq1.amber400.copy(alpha = 0.5f)) { Platform.host.openUrl(u) }
                } ?: ActionBtn(Ic.login, "/LOGIN", Seq1.teal(0.9f), Seq1.teal(0.4f)) {
                    scope.launch { requestLogin(vm, scope = scope, flash = { flash(it) }, reloadMgr = { r -> state = r }) }
                }
                ActionBtn(Ic.zap, if (waking) "WAKING" else "WAKE", Seq1.teal.copy(alpha = if (waking) warmBreathe() else 0.9f), Seq1.teal(0.4f)) {
                    // The waking flag stops overlapping wake requests. wakeSession clears it
                    // through setRunning.
                    if (!waking) { waking = true
                        scope.launch { wakeSession(vm, setRunning = { waking = it }, scope = scope, flash = { flash(it) }, reloadMgr = { r -> state = r }) } }
                }
                // MOSH → copy the attach command.
                ActionBtn(if (copied) Ic.check else Ic.copy, if (copied) "COPIED" else "MOSH", Seq1.teal, Seq1.teal(if (copied) 0.7f else 0.4f)) {
                    copyToClipboard("mosh devbox.example -- tmux attach -t account-mgr")
                    flash("attach command copied — paste in any terminal")
                    // The label and icon switch back to MOSH after 1.4s. This is separate from the
                    // 2.25s toast timer.
                    scope.launch { copied = true; delay(1_400); copied = false }
                }
            }
        }
    }
}

@Composable
private fun RowScope.ActionBtn(
    icon: ImageVector, label: String, colour: Color, border: Color, onClick: () -> Unit,
) {
    Row(
        Modifier.weight(1f).border(1.dp, border, r4).clickable { onClick() }
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = colour, modifier = Modifier.size(12.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, color = colour, style = mono(10, tracking = Track.widest))
    }
}

// shows a toast and clears it after 2.25s unless another message replaced it
internal fun flash(scope: CoroutineScope, hint: MutableState<String?>, msg: String) {
    hint.value = msg
    scope.launch { delay(2_250); if (hint.value == msg) hint.value = null }
}

/**
 * Restarts the account-mgr session. After a short pause the terminal mounts again (remounted
 * through [bumpKey]), RESET goes back to its idle stage and a hint says how it went; a failure
 * is shown, never thrown.
 */
private suspend fun resetTerminal(
    vm: SessionsViewModel,
    setReady: (Boolean) -> Unit,
    onRecover: (Int) -> Unit,
    scope: CoroutineScope,
    flash: (String) -> Unit,
    bumpKey: () -> Unit,
) {
    val ok = runCatching { vm.api.accountMgrAction("reset-session") }.isSuccess
    delay(800)
    setReady(true)
    bumpKey()
    onRecover(0)
    flash(if (ok) "account-mgr session restarted" else "Reset failed")
}

/** Asks the server to resume the healer; after a short pause the line re-enables and the state reloads. */
private suspend fun resumeHealing(
    vm: SessionsViewModel,
    setRunning: (Boolean) -> Unit,
    scope: CoroutineScope,
    flash: (String) -> Unit,
    reloadMgr: (AccountMgrState) -> Unit,
) {
    val r = runCatching { vm.api.accountMgrAction("resume-healer") }
    delay(1200)
    setRunning(false)
    flash(if (r.isSuccess) "Healing resumed" else "Resume failed — healer unreachable")
    reloadState(vm, reloadMgr)
}

/**
 * Sends `/login` to the account-mgr session, then reloads the state about 0.8 s and again 2 s
 * later, so the login URL (and with it OPEN) shows up.
 */
private suspend fun requestLogin(
    vm: SessionsViewModel,
    scope: CoroutineScope,
    flash: (String) -> Unit,
    reloadMgr: (AccountMgrState) -> Unit,
) {
    val ok = runCatching { vm.api.accountMgrAction("send-login") }.isSuccess
    flash(if (ok) "/login sent — complete OAuth in browser" else "/login send failed")
    delay(800)
    reloadState(vm, reloadMgr)
    delay(1200)
    reloadState(vm, reloadMgr)
}

/**
 * Fleet-wide wake: reloads the state for the current model, sends "wake-all" with it as the
 * priority (none when the state can't be read), then re-enables WAKE and says how it went.
 */
private suspend fun wakeSession(
    vm: SessionsViewModel,
    setRunning: (Boolean) -> Unit,
    scope: CoroutineScope,
    flash: (String) -> Unit,
    reloadMgr: (AccountMgrState) -> Unit,
) {
    val model = reloadState(vm, reloadMgr)?.currentModel
    val result = runCatching { vm.api.accountMgrAction("wake-all", model) }
    delay(1500)
    setRunning(false)
    flash(if (result.isSuccess) "Wake dispatched to fleet" else "Wake failed")
}

/** Fetches the state into [reloadMgr] and returns it; a failed fetch keeps the last one and returns null. */
internal suspend fun reloadState(vm: SessionsViewModel, reloadMgr: (AccountMgrState) -> Unit): AccountMgrState? =
    runCatching { vm.api.accountMgrState() }.getOrNull()?.also(reloadMgr)
