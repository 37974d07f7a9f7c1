package net.midevio.sessions.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.core.HetznerServer
import net.midevio.sessions.core.NetInspection
import net.midevio.sessions.core.NetJob
import net.midevio.sessions.core.NetRestore
import net.midevio.sessions.core.RescueRelay

private fun rescue(
    app: AppHost,
    server: HetznerServer,
    scope: kotlinx.coroutines.CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    line: androidx.compose.runtime.MutableState<Pair<String, Boolean>?>,
    armed: androidx.compose.runtime.MutableState<String?>,
    relay: RescueRelay,
    challenge: androidx.compose.runtime.MutableState<String?>,
    hetzner: androidx.compose.runtime.MutableState<Boolean>,
    job: androidx.compose.runtime.MutableState<NetJob?>,
    host: androidx.compose.runtime.MutableState<String?>,
    port: androidx.compose.runtime.MutableState<String?>,
    user: androidx.compose.runtime.MutableState<String?>,
    password: androidx.compose.runtime.MutableState<String?>,
    inspected: androidx.compose.runtime.MutableState<NetInspection?>,
) {
    // Two taps: the first only arms; the second really enables rescue.
    val arm = "rescue-" + server.ip
    // The key includes the server IP, so arming rescue for one server never commits it for
    // another. Any other armed action overwrites the key, so the second tap must come next.
    if (armed.value != arm) {
        armed.value = arm
        return
    }
    // Cleared before launching, so a third tap arms again instead of sending a second request.
    armed.value = null
    act(scope, busy, line) {
        line.value = "Waiting for Amber…" to false
        // challenge.value is read only after this reload.
        reload(relay, line, challenge, hetzner, job)
        val signer = hostSigner(app)
        val unsigned = NetRestore.unsignedRescue(
            signer.pubkey,
            server.ip,
            challenge.value,
            System.currentTimeMillis() / 1000,
            server.liveBox,
        )
        val signed = signer.signEvent(unsigned)
        NetRestore.checkSigned(signed, unsigned) // before anything goes out
        // The relay login runs off the main thread; the UI states are set afterwards.
        val login = withContext(Dispatchers.IO) { loginRescue(relay, signed) }
        host.value = login.host
        port.value = login.port.toString()
        user.value = login.user
        password.value = login.password // filled, not displayed
        inspected.value = null            // a new login drops the old inspection
        line.value = (login.next + " The rescue password is filled in (not shown).") to false
        reload(relay, line, challenge, hetzner, job)
    }
}

@Suppress("LongMethod")
private fun restore(
    app: AppHost,
    inspection: NetInspection?,
    target: NetRestore.Disk?,
    stick: NetRestore.Disk?,
    image: RestoreImage.Pointer?,
    scope: kotlinx.coroutines.CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    line: androidx.compose.runtime.MutableState<Pair<String, Boolean>?>,
    armed: androidx.compose.runtime.MutableState<String?>,
    relay: RescueRelay,
    challenge: androidx.compose.runtime.MutableState<String?>,
    hetzner: androidx.compose.runtime.MutableState<Boolean>,
    job: androidx.compose.runtime.MutableState<NetJob?>,
    password: androidx.compose.runtime.MutableState<String?>,
    inspected: androidx.compose.runtime.MutableState<NetInspection?>,
) {
    // Without an inspection or an image the tap does nothing and shows no message.
    inspection ?: return
    image ?: return
    // Gate on the pair of target and stick before arming.
    NetRestore.pairProblem(target, stick, image.bytes)?.let { line.value = it to true; return }
    // Two taps: the first arms, the second commits.
    if (armed.value != "restore") {
        // An invalid pair returns before this line, so it never arms restore.
        armed.value = "restore"
        return
    }
    armed.value = null
    act(scope, busy, line) {
        restoreAction(inspection, app, target, stick, image, relay, line, challenge, hetzner, job, password, inspected)
    }
}
