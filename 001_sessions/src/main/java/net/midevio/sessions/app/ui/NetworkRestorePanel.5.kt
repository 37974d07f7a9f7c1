package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.core.NetInspection
import net.midevio.sessions.core.NetJob
import net.midevio.sessions.core.NetRestore
import net.midevio.sessions.core.RescueRelay

// The launcher that runs one panel action at a time, the sign-in step, and the inspection
// step of the rescue panel.

/** Runs [block] in [scope] unless another action is still running; failures go to the status line. */
private fun act(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    line: MutableState<Pair<String, Boolean>>,
    block: suspend () -> Unit,
) {
    // A call made while busy is dropped, not queued.
    if (isBusy(busy)) {
        return
    }
    // Busy is set before launching, so a second call that arrives before the coroutine starts is
    // also refused.
    setBusy(busy, true)
    scope.launch {
        try {
            block()
        } catch (e: Exception) {
            problem(line, e)
        } finally {
            // Cleared in finally so a failed action does not leave the panel locked.
            setBusy(busy, false)
        }
    }
}

/** Signs in to the relay if needed, reloads the state and opens the panel. */
private fun start(
    relay: RescueRelay,
    line: MutableState<Pair<String, Boolean>>,
    challenge: MutableState<String>,
    hetzner: MutableState<Boolean>,
    job: MutableState<NetJob>,
    open: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
) {
    act(scope, busy, line) {
        if (!relay.signedIn) {
            // Signs in only when not already signed in.
            withContext(Dispatchers.IO) { signIn(relay) }
        }
        reload(relay, line, challenge, hetzner, job)
        setOpen(open, true)
        // A line flagged as a problem (second == true) stays visible; any other text is cleared.
        if (getLine(line)?.second != true) {
            // A result from a previous run must not linger once the step
            // moves on.
            setLine(line, null)
        }
    }
}

/**
 * Logs in to the rescue system, reads its disks and the restore image, and puts a
 * suggested target and stick disk in each field.
 */
private fun inspect(
    line: MutableState<Pair<String, Boolean>>,
    port: MutableState<String>,
    relay: RescueRelay,
    host: MutableState<String>,
    user: MutableState<String>,
    password: MutableState<String>,
    app: AppHost,
    imageBase: String?,
    verifyKey: String?,
    inspection: MutableState<NetInspection>,
    image: MutableState<RestoreImage.Pointer>,
    target: MutableState<NetRestore.Disk>,
    stick: MutableState<NetRestore.Disk>,
    challenge: MutableState<String>,
    hetzner: MutableState<Boolean>,
    job: MutableState<NetJob>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
) {
    act(scope, busy, line) {
        setLine(line, "Logging in to the rescue system…" to false)
        // Surrounding spaces are trimmed, so " 22 " gives 22; "22a" throws here, and act shows the
        // message on the status line.
        val ssh = checkNotNull(getPort(port).trim().toIntOrNull()) { "The ssh port must be a number." }
        val i0 = relay
        val inspected = withContext(Dispatchers.IO) { i0.inspectPort(ssh, host.value, user.value, password.value) }
        val apk = app
        val base = imageBase
        val key = verifyKey
        val p = withContext(Dispatchers.IO) { apk.pointerFor(base, key) }
        setInspection(inspection, inspected)
        setImage(image, p)
        // The image size in bytes is passed with the disks; first becomes the target and second
        // the stick.
        val pair = NetRestore.suggest(inspected.disks, p.bytes)
        setTarget(target, pair.first)
        setStick(stick, pair.second)
        reload(relay, line, challenge, hetzner, job)
        setLine(
            line,
            if (inspected.blockers.isEmpty()) {
                "Found ${inspected.disks.size} disks. Check the host key and the two disks, then ERASE AND RESTORE." to false
            } else {
                // All blockers go on one line, flagged true as a problem.
                inspected.blockers.joinToString(" ") to true
            },
        )
    }
}
