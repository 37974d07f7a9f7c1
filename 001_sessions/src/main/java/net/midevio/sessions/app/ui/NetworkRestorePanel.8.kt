/*
 * Connects the network restore panel's buttons and text fields to flow functions that take the
 * panel's shared MutableState objects as arguments. Each click handler passes the coroutine scope,
 * the busy flag and the status line along with the states its flow reads or changes. Edits to
 * host, user or port clear the stored inspection. Password edits and disk choices leave it alone.
 * The confirmation text and restore button read a single armed flag, which switches both into
 * their second-step wording.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CoroutineScope
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.core.HetznerServer
import net.midevio.sessions.core.NetInspection
import net.midevio.sessions.core.NetJob
import net.midevio.sessions.core.NetRestore
import net.midevio.sessions.core.RescueRelay

// Buttons and field handlers of the network restore panel, plus the confirmation
// text and restore button of the inspection view.

private data class Challenge(
    val meaning: String,
    val blob: String,
)

/**
 * Passes startFlow to act together with the scope, busy flag and status line, so this flow gets
 * the same busy and line states as the servers action.
 */
private fun startAct(
    relay: RescueRelay,
    line: MutableState<Pair<String, Boolean>>,
    challenge: MutableState<Challenge?>,
    token: MutableState<String?>,
    job: MutableState<NetJob?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
) {
    act(scope, busy, line) { startFlow(relay, line, challenge, token, job) }
}

/**
 * Enabled only while isBusy(busy) is false. The click calls start rather than startAct, and also
 * hands over the open state, which startAct does not take.
 */
@Composable
private fun startButton(
    scope: CoroutineScope,
    relay: RescueRelay,
    busy: MutableState<Boolean>,
    line: MutableState<Pair<String, Boolean>>,
    challenge: MutableState<Challenge?>,
    token: MutableState<String?>,
    job: MutableState<NetJob?>,
    open: MutableState<Boolean>,
) = RecoverButton(
    label = "START",
    testTag = "net-restore-start",
    enabled = !isBusy(busy),
) { start(relay, line, challenge, token, job, open, scope, busy) }

/**
 * Uses the same busy rule as START but the Plain tone. Clicks reach serverFlow through serversAct,
 * which passes it the servers list state.
 */
@Composable
private fun serversButton(
    scope: CoroutineScope,
    relay: RescueRelay,
    busy: MutableState<Boolean>,
    servers: MutableState<List<HetznerServer>>,
    line: MutableState<Pair<String, Boolean>>,
) = RecoverButton(
    label = "SERVERS",
    testTag = "net-restore-servers",
    enabled = !isBusy(busy),
    tone = Tone.Plain,
) { serversAct(relay, servers, scope, busy, line) }

private fun serversAct(
    relay: RescueRelay,
    servers: MutableState<List<HetznerServer>>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    line: MutableState<Pair<String, Boolean>>,
) {
    act(scope, busy, line) { serverFlow(relay, servers) }
}

/**
 * Forwards every argument to rescue, with the chosen server sv moved to the last position. All
 * field states and the inspection state go along with it.
 */
private fun onRescue(
    sv: HetznerServer,
    armed: MutableState<Boolean>,
    app: AppHost,
    line: MutableState<Pair<String, Boolean>>,
    relay: RescueRelay,
    challenge: MutableState<Challenge?>,
    token: MutableState<String?>,
    job: MutableState<NetJob?>,
    host: MutableState<String>,
    port: MutableState<String>,
    user: MutableState<String>,
    password: MutableState<String>,
    inspection: MutableState<NetInspection?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
) {
    rescue(armed, app, line, relay, challenge, token, job, host, port, user, password, inspection, scope, busy, sv)
}

// Changing the connection details drops any earlier inspection.
private fun onHostChanged(
    host: MutableState<String>,
    inspection: MutableState<NetInspection?>,
    it: String,
) {
    setHost(host, it)
    setInspection(inspection, null)
}

/**
 * As with the host, a new user value sets the inspection to null.
 */
private fun onUserChanged(
    user: MutableState<String>,
    inspection: MutableState<NetInspection?>,
    it: String,
) {
    setUser(user, it)
    setInspection(inspection, null)
}

/**
 * Port is kept as a String state and cleared inspection follows the same rule as host and user.
 */
private fun onPortChanged(
    port: MutableState<String>,
    inspection: MutableState<NetInspection?>,
    it: String,
) {
    setPort(port, it)
    setInspection(inspection, null)
}

/**
 * Unlike host, user and port, a password edit leaves any inspection in place.
 */
private fun onPasswordChanged(
    password: MutableState<String>,
    it: String,
) {
    setPassword(password, it)
}

@Composable
private fun InspectButton(
    scope: CoroutineScope,
    relay: RescueRelay,
    app: AppHost,
    metadataUrl: String?,
    metadataPublicKey: String?,
    busy: MutableState<Boolean>,
    host: MutableState<String>,
    password: MutableState<String>,
    line: MutableState<Pair<String, Boolean>>,
    port: MutableState<String>,
    user: MutableState<String>,
    inspection: MutableState<NetInspection?>,
    manifest: MutableState<RestoreImage.Pointer?>,
    intTry: MutableState<NetRestore.Disk?>,
    usb: MutableState<NetRestore.Disk?>,
    challenge: MutableState<Challenge?>,
    token: MutableState<String?>,
    job: MutableState<NetJob?>,
) {
    // The host must be non-blank, but the password only needs to be non-empty. For example, a host
    // of "  " keeps the button disabled, while a password of " " enables it. Port and user are not
    // checked here.
    val ready = !isBusy(busy) && hostOf(host).isNotBlank() && passwordOf(password).isNotEmpty()
    RecoverButton("INSPECT", "net-restore-inspect", enabled = ready) {
        inspect(
            line,
            port,
            relay,
            host,
            user,
            password,
            app,
            metadataUrl,
            metadataPublicKey,
            inspection,
            manifest,
            intTry,
            usb,
            challenge,
            token,
            job,
            scope,
            busy,
        )
    }
}

/**
 * Picking a restore target or image stick stores the disk and leaves the inspection untouched.
 */
private fun onTargetChanged(
    target: MutableState<NetRestore.Disk?>,
    it: NetRestore.Disk,
) {
    setTarget(target, it)
}

private fun onStickChanged(
    stick: MutableState<NetRestore.Disk?>,
    it: NetRestore.Disk,
) {
    setStick(stick, it)
}

@Composable
private fun RowScope.ConfirmSays(
    armed: Boolean,
    target: NetRestore.Disk?,
    i: NetInspection,
) {
    // When armed, the text names the target's path and serial plus the inspected host and its host
    // key. target is nullable, so the text can be built before a disk is chosen.
    val says = if (armed) {
        "This ERASES ${target?.path} (serial ${target?.serial}) on ${i.host}, whose host key is " +
            "${i.hostKey}. Tap CONFIRM, then approve twice in Amber."
    } else {
        "Only the restore disk is erased. The image disk holds the restore image while it installs."
    }
    // The amber colour appears only in the armed state; otherwise the text uses the display colour
    // at 0.5.
    Text(
        says,
        style = mono(10),
        color = if (armed) Seq1.amber300 else Seq1.display(0.5f),
        modifier = Modifier.testTag("net-restore-confirm-says"),
    )
}

@Composable
private fun restoreButton(
    armed: Boolean,
    busy: Boolean,
    target: NetRestore.Disk?,
    stick: NetRestore.Disk?,
    onRestore: () -> Unit,
) {
    // Both labels share the test tag net-restore-go. The button needs both a target and a stick,
    // and not busy, in either state.
    val label = if (armed) "CONFIRM" else "ERASE AND RESTORE"
    val enabled = !busy && target != null && stick != null
    RecoverButton(label, "net-restore-go", Tone.Danger, enabled) { onRestore() }
}
