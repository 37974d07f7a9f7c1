/*
 * Builds a Compose card that walks the user through restoring onto a rented server. The steps are:
 * sign in to the rescue relay, optionally list servers and put one into Hetzner rescue, inspect it
 * over ssh, pick a target and an image disk, then start a signed restore job whose status is
 * polled. NetworkRestorePanel owns all state as remembered MutableState values and hands it to
 * restoreBody, which renders one of three views and wires taps to start, rescue, inspect and
 * restore. Those actions run through act, which drops a tap while another such action is busy, and
 * all of them report through one shared status line whose Boolean marks a problem. Rescue and
 * restore need two taps: the first stores a key in the shared armed state, and a timed effect
 * clears it again.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.kit.core.NostrSigner
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.core.HetznerServer
import net.midevio.sessions.core.NetInspection
import net.midevio.sessions.core.NetJob
import net.midevio.sessions.core.NetRestore
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.StickKey

/** How often a running restore's status is refreshed, in milliseconds. */
internal const val NET_RESTORE_POLL_MS = 5000L

/**
 * One top-level shape is shared by every disk box border in InspectionView.
 */
private val DiskShape = RoundedCornerShape(8.dp)

/**
 * Card for restoring onto a rented server. Holds the form state and,
 * while the card is open, polls the status of a running restore job.
 */
@Composable
fun NetworkRestorePanel(
    app: AppHost,
    relay: RescueRelay,
    imageBase: String? = "https://media.vendor.example/dr/restore-image/",
    verifyKey: String? = "ga2dzlHJZyyOE/bOEz8M4MbzEoFRMwTzflZkn+zY7HM=",
) {
    // Everything below is held with remember, so it survives recomposition but is lost when the
    // card leaves the composition or the activity is recreated.
    val scope = rememberCoroutineScope()
    val open = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // The status line is text plus a flag that is true for a problem, which is shown in amber
    // under the net-restore-problem tag; null hides the line.
    val status = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // This is the challenge from the last relay status read. Rescue and restore requests embed it,
    // which is why both reload before signing.
    val challenge = remember { mutableStateOf("") }
    // True when the relay status reports Hetzner access. Only then does restoreBody offer the
    // server list.
    val hetznerReady = remember { mutableStateOf(false) }
    val job = remember { mutableStateOf<NetJob?>(null) }
    val servers = remember { mutableStateOf<List<HetznerServer>?>(null) }
    val host = remember { mutableStateOf("") }
    val port = remember { mutableStateOf("22") }
    val user = remember { mutableStateOf("root") }
    val password = remember { mutableStateOf("") }
    val inspection = remember { mutableStateOf<NetInspection?>(null) }
    // The verified image pointer and the disks chosen to receive the restore and to hold the image
    // are set together by inspect.
    val image = remember { mutableStateOf<RestoreImage.Pointer?>(null) }
    val target = remember { mutableStateOf<NetRestore.Disk?>(null) }
    val stick = remember { mutableStateOf<NetRestore.Disk?>(null) }

    // An armed selection is cleared again after 8 seconds.
    val armedDisk = remember { mutableStateOf<String?>(null) }
    // Reading the value here keys the effect on it. Each new armed key restarts the 8-second wait,
    // and clearing the key cancels the pending reset.
    val armedHandle = armedDisk.value
    LaunchedEffect(armedHandle) {
        if (armedDisk.value != null) {
            delay(8_000)
            armedDisk.value = null
        }
    }

    // Poll a running restore's status; stops once the job finishes.
    val isOpen = open.value
    // Keying on both values restarts the loop when the card opens or a job starts running. The
    // loop also rereads the live state each round, so closing the card or a finished job ends it.
    val jobRunning = job.value?.running
    LaunchedEffect(isOpen, jobRunning) {
        while (open.value && job.value?.running == true) {
            delay(NET_RESTORE_POLL_MS)
            // Failures are swallowed so that one bad poll does not stop polling. This reload does
            // not go through act, so it can overlap a user action.
            runCatching { reload(relay, status, challenge, hetznerReady, job) }
        }
    }

    // RecoverCard supplies the ColumnScope that is passed on as this, and restoreBody lays out its
    // content in that column.
    RecoverCard("RESTORE ONTO A RENTED SERVER", "net-restore-card") {
        restoreBody(
            scope, relay, job, open, busy, status, challenge, hetznerReady,
            inspection, servers, app, armedDisk, host, port, user, password,
            imageBase, verifyKey, image, target, stick, this,
        )
    }
}

/** Reads the network restore status from the relay off the main thread. */
internal suspend fun reload(
    relay: RescueRelay,
    line: MutableState<Pair<String, Boolean>?>,
    challenge: MutableState<String>,
    hetzner: MutableState<Boolean>,
    job: MutableState<NetJob?>,
) {
    // Only the relay call runs on the IO dispatcher. The state writes below happen after
    // withContext returns, in the caller's context.
    val status = withContext(Dispatchers.IO) { relay.netRestoreStatus() }
    // A null status sets a problem line and returns early, leaving challenge, hetzner and job at
    // their previous values.
    if (status == null) {
        line.value = "The rescue relay has no network restore yet." to true
        return
    }
    challenge.value = status.challenge
    hetzner.value = status.hetzner

    // Adopt its job.
    job.value = status.job
}

/** Shows the failure's message, or a generic one when it has none. */
private fun problem(line: MutableState<Pair<String, Boolean>?>, t: Throwable) {
    // For example, an exception whose message is only spaces counts as blank, so the line reads
    // "That did not work.". The flag is always true, so the text always shows as a problem.
    line.value = (t.message?.takeIf { it.isNotBlank() } ?: "That did not work.") to true
}

// The launcher that runs one panel action at a time, the sign-in step, and the inspection
// step of the rescue panel.

/** Runs [block] in [scope] unless another action is still running; failures go to the status line. */
private fun act(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    line: MutableState<Pair<String, Boolean>?>,
    block: suspend () -> Unit,
) {
    // The check and the flag are both set before launch, so a second tap that arrives before the
    // coroutine starts is dropped rather than queued.
    if (busy.value) {
        return
    }
    busy.value = true
    scope.launch {
        try {
            block()
        } catch (e: Exception) {
            // Only Exception subclasses are caught. Their message lands on the status line, so the
            // checkNotNull and error() calls inside the blocks double as user-facing messages.
            problem(line, e)
        } finally {
            // The finally block clears busy on success, on a caught failure and on anything that
            // propagates, so buttons gated on busy become enabled again.
            busy.value = false
        }
    }
}

/** Signs in to the relay if needed, reloads the state and opens the panel. */
private fun start(
    relay: RescueRelay,
    line: MutableState<Pair<String, Boolean>?>,
    challenge: MutableState<String>,
    hetzner: MutableState<Boolean>,
    job: MutableState<NetJob?>,
    open: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
) {
    // Sign-in happens only when the relay is not already signed in, and it runs on the IO
    // dispatcher.
    act(scope, busy, line) {
        if (!relay.signedIn) {
            withContext(Dispatchers.IO) { signInRelay(relay) }
        }
        reload(relay, line, challenge, hetzner, job)
        // The card opens even when reload reported a problem, so the user sees the form together
        // with that problem line.
        open.value = true
        // For example, reload may leave ("The rescue relay has no network restore yet.", true).
        // Its flag is true, so it stays, while non-problem text is cleared.
        if (line.value?.second != true) {
            // A result from a previous run must not linger once the step
            // moves on.
            line.value = null
        }
    }
}

/**
 * Logs in to the rescue system, reads its disks and the restore image, and puts a
 * suggested target and stick disk in each field.
 */
private fun inspect(
    line: MutableState<Pair<String, Boolean>?>,
    port: MutableState<String>,
    relay: RescueRelay,
    host: MutableState<String>,
    user: MutableState<String>,
    password: MutableState<String>,
    app: AppHost,
    imageBase: String?,
    verifyKey: String?,
    inspection: MutableState<NetInspection?>,
    image: MutableState<RestoreImage.Pointer?>,
    target: MutableState<NetRestore.Disk?>,
    stick: MutableState<NetRestore.Disk?>,
    challenge: MutableState<String>,
    hetzner: MutableState<Boolean>,
    job: MutableState<NetJob?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
) {
    act(scope, busy, line) {
        // This progress text stays up while the ssh inspection and the image check run on IO, one
        // after the other.
        line.value = "Logging in to the rescue system…" to false
        // For example, " 2222 " trims to 2222. "22a" gives null, so checkNotNull throws and act
        // shows the message before any connection is made.
        val ssh = checkNotNull(port.value.trim().toIntOrNull()) { "The ssh port must be a number." }
        val inspected = withContext(Dispatchers.IO) { inspectNetRestore(relay, ssh, host, user, password) }
        // The image source and key are checked only after the ssh inspection has succeeded, so a
        // missing one is reported after the login.
        val base = checkNotNull(imageBase) { "No restore image source is set." }
        val key = checkNotNull(verifyKey) { "No restore image key is set." }
        val p = withContext(Dispatchers.IO) { verifyPublishedImage(app, base, key) }
        // Nothing is written until both the inspection and the image check succeed, so a failure
        // in either keeps the previous inspection and image.
        inspection.value = inspected
        image.value = p
        // suggest receives the disks and the image size in bytes. Its first value becomes the
        // target and its second the stick, and the user can change both in InspectionView.
        val pair = NetRestore.suggest(inspected.disks, p.bytes)
        target.value = pair.first
        stick.value = pair.second
        reload(relay, line, challenge, hetzner, job)
        line.value =
            if (inspected.blockers.isEmpty()) {
                "Found ${inspected.disks.size} disks. Check the host key and the two disks, then ERASE AND RESTORE." to false
            } else {
                // Blockers are joined with single spaces into one problem line. InspectionView
                // also hides the restore row while any blocker exists.
                inspected.blockers.joinToString(" ") to true
            }
    }
}

/**
 * Puts a listed server into rescue through the relay and copies the returned login into the form
 * fields. It arms with the key rescue- plus the IP, the same key restoreBody compares to show
 * CONFIRM. Because both share one armed slot, arming here disarms any other server or an armed
 * restore.
 */
private fun rescue(
    app: AppHost,
    server: HetznerServer,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    line: MutableState<Pair<String, Boolean>?>,
    armed: MutableState<String?>,
    relay: RescueRelay,
    challenge: MutableState<String>,
    hetzner: MutableState<Boolean>,
    job: MutableState<NetJob?>,
    host: MutableState<String>,
    port: MutableState<String>,
    user: MutableState<String>,
    password: MutableState<String>,
    inspected: MutableState<NetInspection?>,
) {
    // Two taps: the first only arms; the second really enables rescue.
    val arm = "rescue-" + server.ip
    // Tapping a different server replaces the key, so that tap only arms the new server.
    if (armed.value != arm) {
        armed.value = arm
        return
    }
    // The key is cleared before launch, so an attempt that act ignores or that fails needs two
    // taps again.
    armed.value = null
    act(scope, busy, line) {
        line.value = "Waiting for Amber…" to false
        // Reloading first makes challenge.value current before it goes into the unsigned event.
        reload(relay, line, challenge, hetzner, job)
        val signer = hostSigner(app)
        // The timestamp is in Unix seconds, milliseconds divided by 1000; for example, 5999 ms
        // becomes 5.
        val unsigned = NetRestore.unsignedRescue(
            signer.pubkey,
            server.ip,
            challenge.value,
            System.currentTimeMillis() / 1000,
            server.liveBox,
        )
        val signed = signer.signEvent(unsigned)
        NetRestore.checkSigned(signed, unsigned) // before anything goes out
        val login = withContext(Dispatchers.IO) { hetznerRescueLogin(relay, signed) }
        // The login replaces host, port, user and password, so INSPECT can be pressed next without
        // typing. The port is stored as text for its field.
        host.value = login.host
        port.value = login.port.toString()
        user.value = login.user
        password.value = login.password // filled, not displayed
        inspected.value = null            // a new login drops the old inspection
        line.value = (login.next + " The rescue password is filled in (not shown).") to false
        // The second reload picks up the relay state after the rescue call.
        reload(relay, line, challenge, hetzner, job)
    }
}

/**
 * Handles taps on the restore control. It needs an inspection and an image, gates on the disk
 * pair, arms on the first tap and starts restoreNetwork through act on the second.
 */
@Suppress("LongMethod")
private fun restore(
    app: AppHost,
    inspection: NetInspection?,
    target: NetRestore.Disk?,
    stick: NetRestore.Disk?,
    image: RestoreImage.Pointer?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    line: MutableState<Pair<String, Boolean>?>,
    armed: MutableState<String?>,
    relay: RescueRelay,
    challenge: MutableState<String>,
    hetzner: MutableState<Boolean>,
    job: MutableState<NetJob?>,
    password: MutableState<String>,
    inspected: MutableState<NetInspection?>,
) {
    // With no inspection or image the tap does nothing and shows nothing. The pair check after
    // this runs on every tap, armed or not, and a bad pair is shown as a problem without arming.
    inspection ?: return
    image ?: return
    // Gate on the pair of target and stick before arming.
    NetRestore.pairProblem(target, stick, image.bytes)?.let { line.value = it to true; return }
    // Two taps: the first arms, the second commits.
    if (armed.value != "restore") {
        // restoreBody compares against this key to pass armed to InspectionView, and setting it
        // disarms any armed server rescue.
        armed.value = "restore"
        return
    }
    // Because the pair was checked again on this second tap, a disk change after arming is
    // validated before commit.
    armed.value = null
    act(scope, busy, line) {
        // The inspection, disks and image passed here are the values captured when restoreBody
        // built the callback for this tap.
        restoreNetwork(inspection, app, target, stick, image, relay, line, challenge, hetzner, job, password, inspected)
    }
}

/** Reloads the relay state, has Amber sign the restore request and
 *  the server's stick-key certificate, then runs the restore through
 *  the relay. */
private suspend fun restoreNetwork(
    i: NetInspection, app: AppHost,
    t: NetRestore.Disk?, s: NetRestore.Disk?, p: RestoreImage.Pointer,
    relay: RescueRelay,
    lineDelegate: MutableState<Pair<String, Boolean>?>,
    challengeDelegate: MutableState<String>,
    hetznerDelegate: MutableState<Boolean>,
    jobDelegate: MutableState<NetJob?>,
    passwordDelegate: MutableState<String>,
    inspectionDelegate: MutableState<NetInspection?>,
) {
    // Reloading first refreshes the challenge that the restore request embeds.
    reload(relay, lineDelegate, challengeDelegate, hetznerDelegate, jobDelegate)
    // stickPub comes from the inspection. Without it, error() throws and act shows the message as
    // a problem.
    val stickPub = i.stickPub ?: error("The server made no stick key. Inspect again.")
    val signer: NostrSigner = hostSigner(app)
    // One timestamp in seconds is shared by both signed events.
    val now = System.currentTimeMillis() / 1000
    // Host, port, user and host key come from the reviewed inspection, not the form. Editing host,
    // user or port clears the inspection, and restore returns without one, so they match the
    // fields here.
    val req = NetRestore.Request(
        i.host, i.port, i.user, i.hostKey, t!!.serial, s!!.serial,
        p.image, p.sha256, p.bytes, stickPub,
    )
    // The progress text tells the user which of the two signing prompts comes next.
    lineDelegate.value = "Amber 1 of 2: the restore request…" to false
    val unsigned = NetRestore.unsignedRestore(
        signer.pubkey, req, challengeDelegate.value, now, i.liveBox,
    )
    val signed = signer.signEvent(unsigned)
    // Each signed event is checked against its unsigned form before anything is sent to the relay.
    NetRestore.checkSigned(signed, unsigned)
    lineDelegate.value = "Amber 2 of 2: the server's stick certificate…" to false
    // The certificate is built from the signer's key, the server's stick key, the image hash and
    // the shared timestamp.
    val certUnsigned = StickKey.unsignedCert(signer.pubkey, stickPub, p.sha256, now)
    val cert = signer.signEvent(certUnsigned)
    StickKey.checkSignedCert(cert, certUnsigned)
    // The password is read from the field at send time and is passed only to this relay call.
    val job = withContext(Dispatchers.IO) {
        relay.restore(signed, cert, passwordDelegate.value)
    }
    jobDelegate.value = job
    // success clears the password, the review and the status line
    passwordDelegate.value = ""
    // With job set and the inspection cleared, restoreBody switches to JobView, and a running job
    // starts the poll in NetworkRestorePanel.
    inspectionDelegate.value = null
    lineDelegate.value = null
}

/**
 * Renders an inspection for review: the host key, machine facts, the verified image, one box per
 * disk with pick buttons, and the restore row. It changes no state itself; picks and taps go out
 * through the three callbacks.
 */
@Composable
private fun InspectionView(
    i: NetInspection,
    image: RestoreImage.Pointer?,
    target: NetRestore.Disk?,
    stick: NetRestore.Disk?,
    armed: Boolean,
    busy: Boolean,
    onTarget: (NetRestore.Disk) -> Unit,
    onStick: (NetRestore.Disk) -> Unit,
    onRestore: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().testTag("net-restore-inspection"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("HOST KEY", style = mono(10, FontWeight.Bold, Track.widest), color = Seq1.display(0.45f))
        Text(
            "${i.hostKeyType} ${i.hostKey}", style = mono(11),
            color = Seq1.display(0.85f), modifier = Modifier.testTag("net-restore-hostkey"),
        )
        // The line turns amber and adds a marker when the inspected host is flagged as the live
        // box.
        Text(
            "${i.arch} · ${if (i.uefi) "UEFI" else "legacy BIOS"} · ${i.hostname}" +
                if (i.liveBox) " · THIS IS THE LIVE BOX" else "",
            style = mono(10),
            color = if (i.liveBox) Seq1.amber300 else Seq1.display(0.5f),
        )
        if (image != null) {
            Text(
                "Image ${image.version} (${RestoreImage.shortHash(image.sha256)}): " +
                    "signed by KESTREL and co-signed by you.",
                style = mono(10), color = Seq1.teal,
                modifier = Modifier.testTag("net-restore-image"),
            )
        }
        // Roles are matched by the disk's serial string, not by object or path.
        i.disks.forEach { d ->
            // The restore target takes precedence over the image disk.
            val role = when (d.serial) {
                target?.serial -> "ERASE + RESTORE ONTO"
                stick?.serial -> "IMAGE DISK"
                else -> null
            }
            // A disk that has a role gets a teal border; the others get a faint one.
            Column(
                Modifier.fillMaxWidth()
                    .border(1.dp, if (role != null) Seq1.teal.copy(alpha = 0.5f) else Seq1.display(0.10f), DiskShape)
                    .padding(8.dp)
                    .testTag("net-restore-disk-${d.serial}"),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    "${d.path}  ${d.gb} GB  ${d.model.ifEmpty { "unknown model" }}",
                    style = mono(11), color = Seq1.display(0.85f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "serial ${d.serial.ifEmpty { "none" }}" +
                        (if (d.mounted) " · IN USE" else "") +
                        (if (role != null) " · $role" else ""),
                    style = mono(10),
                    color = if (role != null) Seq1.teal else Seq1.display(0.5f),
                )
                // Only disks marked usable offer the two pick buttons. The others are listed but
                // cannot be chosen.
                if (d.usable) {
                    Row {
                        Text(
                            "RESTORE ONTO", style = mono(10, FontWeight.Bold),
                            color = Seq1.display(0.6f),
                            modifier = Modifier.clickable(role = Role.Button) { onTarget(d) }
                                .padding(top = 4.dp, bottom = 4.dp, end = 16.dp)
                                .testTag("net-restore-pick-target-${d.serial}"),
                        )
                        Text(
                            "IMAGE HERE", style = mono(10, FontWeight.Bold),
                            color = Seq1.display(0.6f),
                            modifier = Modifier.clickable(role = Role.Button) { onStick(d) }
                                .padding(top = 4.dp, bottom = 4.dp)
                                .testTag("net-restore-pick-stick-${d.serial}"),
                        )
                    }
                }
            }
        }
        // The restore row appears only when there are no blockers and the image has been verified.
        if (i.blockers.isEmpty() && image != null) {
            Spacer(Modifier.padding(top = 2.dp))
            // The label names the disk path and the hostname only when armed with a target.
            // RESTORE is enabled only when armed, not busy, and both disks are chosen.
            RecoverActionRow(
                text = {
                    Text(
                        if (armed && target != null) "ERASE ${target.path} ON ${i.hostname} + RESTORE" else "ARM",
                        style = mono(10, FontWeight.Bold),
                        color = if (armed) Seq1.amber300 else Seq1.display(0.6f),
                    )
                },
                button = {
                    val ready = armed && !busy && target != null && stick != null
                    Text(
                        "RESTORE", style = mono(10, FontWeight.Bold),
                        color = if (ready) Seq1.teal else Seq1.display(0.3f),
                        modifier = Modifier.clickable(enabled = ready, role = Role.Button) { onRestore() }
                            .testTag("net-restore-erase"),
                    )
                },
            )
        }
    }
}

/** Render one [NetJob] inline — headline, recent steps, next action and buttons. */
@Composable
private fun JobView(j: NetJob, busy: Boolean, onCancel: () -> Unit, onNew: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().testTag("net-restore-job"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The headline turns amber when the phase is "failed".
        Text(
            j.headline(),
            style = mono(12, FontWeight.Bold),
            color = if (j.phase == "failed") Seq1.amber300 else Seq1.display(0.9f),
            modifier = Modifier.testTag("net-restore-job-headline"),
        )
        // Only the last four steps are shown.
        j.steps.takeLast(4).forEach { s ->
            Text(
                "· $s",
                style = mono(10),
                color = Seq1.display(0.55f),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The next-action text is shown only when non-empty.
        if (j.next.isNotEmpty()) {
            Text(
                j.next,
                style = mono(11),
                color = Seq1.display(0.75f),
                modifier = Modifier.testTag("net-restore-job-next"),
            )
        }
        // Both buttons can appear together when a job is cancellable but no longer running, and
        // both are disabled while busy.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel — only while the job is cancellable.
            if (j.cancellable) {
                RecoverButton("CANCEL", "net-restore-cancel", Tone.Plain, enabled = !busy, onClick = { onCancel() })
            }
            // "New restore" — once the prior job is no longer running.
            if (!j.running) {
                RecoverButton("NEW RESTORE", "net-restore-new", Tone.Plain, enabled = !busy, onClick = { onNew() })
            }
        }
    }
}

/**
 * The card's body: START while closed, a running job, or the rescue/inspect form with the
 * inspection and its restore controls; the status line last.
 */
@Composable
private fun restoreBody(
    scope: CoroutineScope,
    relay: RescueRelay,
    job: MutableState<NetJob?>,
    open: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    line: MutableState<Pair<String, Boolean>?>,
    challenge: MutableState<String>,
    hetzner: MutableState<Boolean>,
    inspection: MutableState<NetInspection?>,
    servers: MutableState<List<HetznerServer>?>,
    app: AppHost,
    armed: MutableState<String?>,
    host: MutableState<String>,
    port: MutableState<String>,
    user: MutableState<String>,
    password: MutableState<String>,
    imageBase: String?,
    verifyKey: String?,
    image: MutableState<RestoreImage.Pointer?>,
    target: MutableState<NetRestore.Disk?>,
    stick: MutableState<NetRestore.Disk?>,
    column: ColumnScope,
) = with(column) {
    // The job is read once, so the branch test and JobView see the same value.
    val running = job.value
    if (!open.value) {
        RecoverActionRow(text = { Text("Rescue a server") }) {
            RecoverButton("START", "net-restore-start", enabled = !busy.value) {
                start(relay, line, challenge, hetzner, job, open, scope, busy)
            }
        }
    } else if (running != null && inspection.value == null) {
        // A running job replaces the form unless an inspection is showing.
        JobView(running, busy.value, { act(scope, busy, line) { reloadPanel(relay, line, challenge, hetzner, job) } }, {
            // NEW RESTORE clears the job, inspection and line, so the next composition falls to
            // the form branch. The host, user, port and server list are kept.
            job.value = null
            inspection.value = null
            line.value = null
        })
    } else {
        // The server list is offered only when the relay reports Hetzner access.
        if (hetzner.value) {
            val listing = servers.value
            // Null means not yet loaded. A loaded list stays for the life of the card, and an
            // empty list shows no rows.
            if (listing == null) {
                RecoverActionRow(text = { Text("List servers") }) {
                    RecoverButton("SERVERS", "net-restore-servers", Tone.Plain, enabled = !busy.value) {
                        act(scope, busy, line) { loadHetznerServers(relay, servers) }
                    }
                }
            } else {
                for (listed in listing) {
                    Row(
                        Modifier.fillMaxWidth().testTag("net-restore-server-${listed.ip}"),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // For example, an empty name with product X in dc D gives "X D", plus the
                        // THIS BOX marker when it is the live box.
                        val hardware = listed.name.ifEmpty { listed.product } + " ${listed.dc}" +
                            if (listed.liveBox) "  (THIS BOX)" else ""
                        Text(
                            "${listed.ip}  $hardware",
                            modifier = Modifier.weight(1f),
                            style = mono(11),
                            color = if (armed.value == "rescue-${listed.ip}") Seq1.amber300 else Seq1.display(0.7f),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                        // The label and text colour follow this server's rescue key, so only the
                        // armed server shows CONFIRM and its warning.
                        RecoverButton(
                            label = if (armed.value == "rescue-${listed.ip}") "CONFIRM" else "RESCUE",
                            tag = "net-restore-rescue-${listed.ip}",
                            enabled = !busy.value,
                            tone = Tone.Danger,
                            onClick = { rescue(app, listed, scope, busy, line, armed, relay, challenge, hetzner, job, host, port, user, password, inspection) },
                        )
                    }
                    if (armed.value == "rescue-${listed.ip}") {
                        Text(
                            ((if (listed.liveBox) "That is the live box: rescue restarts it now. " else "") +
                                "Tap CONFIRM, then approve in Amber: it restarts ${listed.ip} into Hetzner rescue."),
                            style = mono(10),
                            color = Seq1.amber300,
                        )
                    }
                }
            }
        }
        // Changing host, user or port clears the inspection, so a restore is never built from a
        // review of another login. The password field does not clear it.
        PField(host.value, {
            host.value = it
            inspection.value = null
        }, "Server IP address", "net-restore-host")
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(Modifier.weight(1f)) {
                PField(user.value, {
                    user.value = it
                    inspection.value = null
                }, "ssh user (root)", "net-restore-user")
            }
            Column(Modifier.width(96.dp)) {
                PField(port.value, {
                    port.value = it
                    inspection.value = null
                }, "port", "net-restore-port")
            }
        }
        PField(password.value, { password.value = it }, "Rescue password", "net-restore-password", secret = true)
        RecoverActionRow(text = { Text("Inspect target") }) {
            // Host must be non-blank, but the password only needs to be non-empty.
            val ready = !busy.value && host.value.isNotBlank() && password.value.isNotEmpty()
            RecoverButton("INSPECT", "net-restore-inspect", enabled = ready) {
                inspect(
                    line, port, relay, host, user, password, app, imageBase, verifyKey,
                    inspection, image, target, stick, challenge, hetzner, job, scope, busy,
                )
            }
        }
        // The inspection shows only in this branch. Its restore callback reads the current state
        // at the moment of the tap.
        inspection.value?.let { box ->
            InspectionView(
                box,
                image.value,
                target.value,
                stick.value,
                armed.value == "restore",
                busy.value,
                { target.value = it },
                { stick.value = it },
                {
                    restore(
                        app, inspection.value, target.value, stick.value, image.value, scope, busy,
                        line, armed, relay, challenge, hetzner, job, password, inspection,
                    )
                },
            )
        }
    }
    // The status line renders under whichever view is showing, the closed card included, so a
    // sign-in failure from START appears here.
    val shown = line.value
    if (shown != null) {
        Text(
            shown.first,
            modifier = Modifier.testTag(if (shown.second) "net-restore-problem" else "net-restore-line"),
            style = mono(11),
            color = if (shown.second) Seq1.amber300 else Seq1.display(0.7f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 6,
        )
    }
}
