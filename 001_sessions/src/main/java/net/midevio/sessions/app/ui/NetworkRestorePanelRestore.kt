package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.kit.core.NostrSigner
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.core.NetInspection
import net.midevio.sessions.core.NetJob
import net.midevio.sessions.core.NetRestore
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.StickKey

/** Reloads the relay state, has Amber sign the restore request and
 *  the server's stick-key certificate, then runs the restore through
 *  the relay. */
private suspend fun restoreNetwork(
    i: NetInspection, app: AppHost,
    t: NetRestore.Disk?, s: NetRestore.Disk?, p: RestoreImage.Pointer,
    relay: RescueRelay,
    lineDelegate: MutableState<Pair<String, Boolean>?>,
    challengeDelegate: MutableState<String?>,
    hetznerDelegate: MutableState<Boolean>,
    jobDelegate: MutableState<NetJob?>,
    passwordDelegate: MutableState<String>,
    inspectionDelegate: MutableState<NetInspection?>,
) {
    reload(relay, lineDelegate, challengeDelegate, hetznerDelegate, jobDelegate)
    // Fails before any signing prompt, so nothing is signed without a stick key.
    val stickPub = i.stickPub ?: error("The server made no stick key. Inspect again.")
    val signer: NostrSigner = hostSigner(app)
    // One timestamp, in seconds, is shared by both signed events.
    val now = System.currentTimeMillis() / 1000
    // The !! on both disks throws before either prompt if one is missing.
    val req = NetRestore.Request(
        i.host, i.port, i.user, i.hostKey, t!!.serial, s!!.serial,
        p.image, p.sha256, p.bytes, stickPub,
    )
    setLine(lineDelegate,"Amber 1 of 2: the restore request…" to false)
    val unsigned = NetRestore.unsignedRestore(
        signer.pubkey, req, readChallenge(challengeDelegate), now, i.liveBox,
    )
    val signed = signer.signEvent(unsigned)
    // Each signed event is checked against its unsigned form before the next step uses it.
    NetRestore.checkSigned(signed, unsigned)
    setLine(lineDelegate,"Amber 2 of 2: the server's stick certificate…" to false)
    val certUnsigned = StickKey.unsignedCert(signer.pubkey, stickPub, p.sha256, now)
    val cert = signer.signEvent(certUnsigned)
    StickKey.checkSignedCert(cert, certUnsigned)
    // The restore runs on the IO dispatcher. If it throws, the password, review and line below are
    // left as they were.
    val job = withContext(Dispatchers.IO) {
        relay.restore(signed, cert, passwordDelegate.value)
    }
    setJob(jobDelegate, job)
    // success clears the password, the review and the status line
    setPassword(passwordDelegate, "")
    setInspection(inspectionDelegate, null)
    setLine(lineDelegate, null)
}
