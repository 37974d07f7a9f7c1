package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.jobs.DurableJobs
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.app.recover.RestoreImageDownload
import net.midevio.sessions.app.recover.RestoreSteps
import net.midevio.sessions.app.recover.StickTarget
import net.midevio.sessions.app.recover.StickWriter
import net.midevio.sessions.core.StickKey

/** The [DurableJobs] kind the stick writer runs under. */
const val STICK_JOB = "stick-write"

/** How often the plugged-in sticks are listed again while nothing is being written. */
const val STICK_POLL_MS = 2000L

/** How long a stick stays armed before the arm lapses. */
private const val ARM_MS = 8000L

/** The line shown while the image is checked. */
const val STICK_CHECK_LINE = "Checking the image signature and hash…"

/** The line shown while the stick is written. */
const val STICK_WRITE_LINE = "Writing… keep the stick plugged in."

/** The line shown while the stick is read back. */
const val STICK_READBACK_LINE = "Reading the stick back to check it…"

/** The line shown once the stick has been written and checked. */
const val STICK_DONE_LINE = "Done and checked. Plug the stick into the server; Rescue opens it in one tap."

/** The panel's phase, derived from the stick job and the armed stick rather than stored. */
fun stickPhase(job: DurableJobs.Job?, armed: StickTarget?): StickPhase = when {
    // Order matters: a running job wins over an armed stick, and an armed stick wins over a
    // finished job. Idle is only reached with no job at all, and a job that is not running is
    // either Done or Failed.
    job?.running == true -> StickPhase.Busy(job.line, job.fraction, job.subject)
    armed != null -> StickPhase.Arming(armed)
    job == null -> StickPhase.Idle
    job.status == DurableJobs.Status.Done -> StickPhase.Done(job.subject, job.line)
    else -> StickPhase.Failed(job.line)
}

/** A size as GB with one decimal from a gigabyte up, otherwise as whole MB. */
fun sizeLabel(bytes: Long): String =
    if (bytes >= 1_000_000_000L) "%.1f GB".format(Locale.UK, bytes / 1e9)
    else "%d MB".format(Locale.UK, bytes / 1_000_000)

private val StickPhase.busy: Boolean
    get() = this is StickPhase.Busy

/**
 * Restore stick: prepares a USB stick that a dead server can be started from.
 */
@Composable
fun RestoreStickPanel(
    app: AppHost,
    modifier: Modifier = Modifier,
    base: String = "https://media.restore-host.example/dr/restore-image/",
    key: String = "ga2dzlHJZyyOE/bOEz8M4MbzEoFRMwTzflZkn+zY7HM=",
    cosignWaiting: Boolean = false,
    onCosign: () -> Unit = {},
    title: String = "RESTORE STICK",
    intro: String? = null,
) {
    val scope = rememberCoroutineScope()
    // Loaded on a thread, never from composition.
    val heldState = remember { mutableStateOf<RestoreImage.Pointer?>(null) }
    var held by heldState
    /** Whether the pointer has been read at all. */
    val lookedState = remember { mutableStateOf(false) }
    var looked by lookedState
    /** What the last fetch reported. */
    val fetchNoteState = remember { mutableStateOf<String?>(null) }
    var fetchNote by fetchNoteState
    // Writing a stick is a durable job, so it outlives the screen it was started from.
    val jobs = remember(app) { DurableJobs.of(app) }
    val allJobs by jobs.jobs.collectAsState()
    // Only the first job of the stick kind drives the panel.
    val job = allJobs.firstOrNull { it.kind == STICK_JOB }
    /** The stick armed for writing, cleared again after [ARM_MS]. */
    val armedState = remember { mutableStateOf<StickTarget?>(null) }
    var armed by armedState

    val phase = stickPhase(job, armed)
    // The loops read these on every pass instead of the values they were launched with.
    val phaseNow by rememberUpdatedState(phase)
    val jobNow by rememberUpdatedState(job)
    val sticksState = remember { mutableStateOf<List<StickTarget>>(emptyList()) }
    var sticks by sticksState
    val selectedIdState = remember { mutableStateOf<String?>(null) }
    var selectedId by selectedIdState
    val showStepsState = remember { mutableStateOf(false) }
    // Sticks already asked about, so each is asked about only once while it stays plugged in.
    val asked = remember { mutableSetOf<String>() }
    val writer = app.stickWriter
    val android = app.clientName == "android"

    // Asks for access to one stick that needs it.
    fun askAccess(target: StickTarget) {
        val w = writer ?: return
        // The id is recorded before the request is launched, so the next poll does not ask again
        // while this request is still pending.
        asked += target.id
        scope.launch { w.requestAccess(target) }
    }

    LaunchedEffect(Unit) {
        held = withContext(Dispatchers.IO) { heldPointer(app, key) }
        // Set only after held is assigned, so the fetch effect keyed on looked already sees the
        // loaded pointer.
        looked = true
    }

    // Lists the sticks while no write is running.
    LaunchedEffect(writer) {
        val w = writer ?: return@LaunchedEffect
        while (isActive) {
            // Listing is skipped while a write runs, but the loop still sleeps and checks again on
            // the next pass.
            if (!phaseNow.busy) {
                // A failed listing keeps the previous list and is simply tried again after the
                // next delay.
                runCatching { w.targets() }.onSuccess { found ->
                    sticks = found
                    // One at a time: the first stick that needs access and has not been asked about.
                    val target = found.firstOrNull { it.needsAccess && it.id !in asked }
                    if (target != null) {
                        askAccess(target)
                    }
                    // Forget sticks that are no longer plugged in.
                    asked.retainAll(found.map { it.id }.toSet())
                    val j = jobNow
                    if (j != null && j.status == DurableJobs.Status.Done) {
                        // A finished job is dismissed once its stick has been unplugged.
                        if (found.none { it.id == j.subject }) {
                            // Only Done jobs are dismissed here; a failed job stays shown until
                            // something else clears it.
                            jobs.dismiss(j.id)
                        }
                    }
                }
            }
            delay(STICK_POLL_MS)
        }
    }

    armed.let { target ->
        LaunchedEffect(target) {
            if (armed != null) {
                delay(ARM_MS)
                armed = null
            }
        }
    }

    val dlState = RestoreImageDownload.state.collectAsState()
    val dl by dlState
    val fetchedHereState = remember { mutableStateOf(false) }
    var fetchedHere by fetchedHereState

    // Starts fetching the image from the mirror.
    fun fetchNow() {
        fetchedHere = true
        fetchNote = null
        RestoreImageDownload.start(app, base, key)
    }

    // Runs on every download state change, but only Done reloads the pointer.
    LaunchedEffect(dl) {
        // Re-read the pointer whenever a fetch has finished.
        if (dl is RestoreImageDownload.State.Done) {
            held = withContext(Dispatchers.IO) { heldPointer(app, key) }
        }
    }

    LaunchedEffect(looked) {
        // A download already under way, possibly started before this screen was opened, is not
        // started twice.
        if (looked && !RestoreImageDownload.running) {
            // With a pointer already held, fetch only when the check on a thread says so.
            if (held != null && !withContext(Dispatchers.IO) { partialExists(app) }) return@LaunchedEffect
            fetchNow()
        }
    }

    val h = held
    val p = phase
    val ready = sticks.filter { !it.needsAccess }
    // The selected stick, else the first one that is ready, else the first one at all.
    val current = sticks.firstOrNull { it.id == selectedId }
        ?: ready.firstOrNull()
        ?: sticks.firstOrNull()
    // An armed stick, or the stick a running or finished job is about, wins over the selection.
    val shown = when (p) {
        is StickPhase.Arming -> p.target
        else -> (p as? StickPhase.Busy)?.stickId?.let { id -> sticks.firstOrNull { it.id == id } }
            ?: (p as? StickPhase.Done)?.stickId?.let { id -> sticks.firstOrNull { it.id == id } }
            ?: current
    }

    RecoverCard(title, "restore-stick", modifier) {
        RestoreStickCardBody(
            intro, p, h, writer, shown, android, cosignWaiting, onCosign, lookedState, sticksState,
            selectedIdState, job, jobs, app, key, asked, scope, armedState, heldState, dlState,
            fetchedHereState, fetchNoteState, base, showStepsState,
        )
    }
}

@Composable
private fun ColumnScope.RestoreStickCardBody(
    intro: String?,
    p: StickPhase,
    h: RestoreImage.Pointer?,
    writer: StickWriter?,
    shown: StickTarget?,
    android: Boolean,
    cosignWaiting: Boolean,
    onCosign: () -> Unit,
    looked: MutableState<Boolean>,
    sticks: MutableState<List<StickTarget>>,
    selectedId: MutableState<String?>,
    job: DurableJobs.Job?,
    jobs: DurableJobs,
    app: AppHost,
    key: String,
    asked: MutableSet<String>,
    scope: CoroutineScope,
    armed: MutableState<StickTarget?>,
    held: MutableState<RestoreImage.Pointer?>,
    dl: State<RestoreImageDownload.State>,
    fetchedHere: MutableState<Boolean>,
    fetchNote: MutableState<String?>,
    base: String,
    showSteps: MutableState<Boolean>,
) {
    // With no intro the card starts at the image line.
    intro?.let {
        Text(
            it,
            Modifier.testTag("restore-stick-intro"),
            color = Seq1.display(0.8f),
            style = mono(12),
        )
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            when {
                // The lookup state is checked first, so "no image" is not shown before the lookup
                // has finished.
                !looked.value -> "Looking for the restore image\u2026"
                h == null -> "No image on this device yet. It downloads by itself on Wi-Fi" +
                    (if (android) " while charging" else "") + "."
                // Version, the first three words of the label and a short hash.
                else -> "Image ${h.version} \u00b7 " +
                    RestoreImage.label(h).split(" ").take(3).joinToString(" ") +
                    " \u00b7 " + h.sha256.take(8)
            },
            Modifier
                .weight(1f)
                .testTag("restore-image-held")
                .semantics { liveRegion = LiveRegionMode.Polite },
            color = Seq1.display(0.6f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = mono(11),
        )
        // The co-sign link appears only while a co-sign is waiting.
        if (cosignWaiting) {
            RecoverLink("CO-SIGN NEW", "recover-cosign") { onCosign() }
        }
    }
    RecoverActionRow(
        text = { RecoverActionLabel(writer, shown, p, sticks, selectedId) },
        button = { StickActionButton(p, writer, job, jobs, app, key, shown, asked, scope, h, armed, held) },
    )
    // While idle, a running or failed download takes the status slot.
    val dv = if (p is StickPhase.Idle) downloadView(dl.value, fetchedHere.value, h != null) else null
    // dv holds the line, an optional progress fraction and a colour. A fraction means a progress
    // bar; no fraction means a plain status line in the given colour.
    if (dv != null) {
        if (dv.second != null) {
            // The check above guarantees dv.second is not null here.
            ProgressSlot(dv.first, dv.second!!, "restore-download")
        } else {
            StatusSlot(dv.first, "restore-fetch-note", dv.third)
        }
    } else {
        when (p) {
            is StickPhase.Busy -> if (p.fraction != null) {
                ProgressSlot(p.line, p.fraction)
            } else {
                StatusSlot(p.line, "stick-phase", Seq1.display(0.7f))
            }
            is StickPhase.Arming -> StatusSlot(
                "Tap ERASE to wipe ${p.target.name} (${sizeLabel(p.target.bytes)}) and write the image. " +
                    "Anything on it is lost.",
                "stick-confirm-text",
                Seq1.amber300,
            )
            is StickPhase.Done -> StatusSlot(p.line, "stick-done", Seq1.teal)
            is StickPhase.Failed -> StatusSlot(p.message, "stick-failed", Seq1.amber300)
            StickPhase.Idle -> StatusSlot(
                fetchNote.value ?: when {
                    // Order matters. With no writer only the printed card applies, and with no
                    // image the stick hints would be premature.
                    writer == null -> "The printed card has the same steps: PRINT CARD."
                    h == null -> "Tap FETCH NOW to download it now."
                    // This branch must come before the plain shown == null branch, or Android
                    // users would never see the replug hint.
                    shown == null && android ->
                        "Already plugged in? Unplug it and plug it back in with the phone unlocked."
                    shown == null -> "Any USB stick of 2 GB or more. It is erased."
                    shown.needsAccess -> "Tap ALLOW, then allow Sessions to use the stick."
                    else -> "Tap WRITE, then ERASE to confirm. Amber signs the stick's own key."
                },
                if (fetchNote.value != null) "restore-fetch-note" else "stick-hint",
            )
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RecoverLink(if (showSteps.value) "HIDE STEPS" else "STEPS", "restore-steps-toggle") {
            showSteps.value = !showSteps.value
        }
        RecoverLink("PRINT CARD", "restore-print-card") { printRestoreCard(app, h, fetchNote) }
        // FETCH is hidden while a stick phase or a download is busy, so a second fetch cannot
        // start on top of a running one. After a failed download it reads RESUME.
        if (!p.busy && dl.value !is RestoreImageDownload.State.Busy) {
            RecoverLink(
                if (dl.value is RestoreImageDownload.State.Failed) "RESUME" else "FETCH NOW",
                "restore-fetch",
            ) {
                fetchNow(base, key, app, fetchNote, fetchedHere)
            }
        }
    }
    if (showSteps.value) {
        Column(
            Modifier.testTag("restore-steps"),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Steps are numbered from 1, so the first entry shows as "1.".
            RestoreSteps.STEPS.forEachIndexed { i, step ->
                Text(
                    "${i + 1}. $step",
                    color = Seq1.display(0.85f),
                    style = mono(12),
                )
            }
            Text(
                "Then wait. Progress shows on the server screen and in Sessions, ending with \"Restored - system live\".",
                color = Seq1.display(0.5f),
                style = mono(11),
            )
        }
    }
}

// Empty semantics block.
private fun noSemantics(s: SemanticsPropertyReceiver) {
}

@Composable
private fun RowScope.RecoverActionLabel(
        writer: StickWriter?,
        shown: StickTarget?,
        p: StickPhase,
        sticks: MutableState<List<StickTarget>>,
        selectedId: MutableState<String?>,
) {
    // With several sticks the label is the picker: a tap steps to the next stick. Not while busy or arming.
    val tapable = sticks.value.size > 1 && !p.busy && p !is StickPhase.Arming
    // Order matters: each case assumes the ones above failed, so later cases can read shown
    // without a null check, and a stick needing access never shows its size.
    val (label, colour) = when {
        writer == null -> "Writing a stick needs the phone or the Mac." to Seq1.display(0.4f)
        shown == null -> "Plug in a USB stick" to Seq1.display(0.5f)
        shown.needsAccess -> "${shown.name} · needs your permission" to Seq1.amber300
        else -> ("${shown.name} · ${sizeLabel(shown.bytes)}" +
                // Position of the shown stick among those plugged in.
                if (sticks.value.size > 1 && !p.busy) "  ${sticks.value.indexOf(shown) + 1}\u00A0of\u00A0${sticks.value.size}\u00A0▸" else "") to Seq1.display(0.85f)
    }
    // The dot is teal only for a shown stick that needs no access.
    Box(
        Modifier.size(8.dp).background(
            if (shown != null && !shown.needsAccess) Seq1.teal else Seq1.display(0.2f), RoundedCornerShape(4.dp),
        ),
    )
    Spacer(Modifier.width(10.dp))
    // Long names wrap to two lines, then end in an ellipsis.
    Text(
        text = label, color = colour, style = mono(12),
        softWrap = true, maxLines = 2, overflow = TextOverflow.Ellipsis,
        modifier = Modifier.then(if (tapable)
            Modifier.clickable {
                // Read the list once, so the index and the size in the step below come from the
                // same list.
                val stickList = sticks.value
                // Wraps around: with 3 sticks and index 2 shown, (2 + 1) % 3 = 0 picks the first.
                // If shown is not in the list, indexOf gives -1 and the first stick is picked.
                selectedId.value = stickList[(stickList.indexOf(shown) + 1) % stickList.size].id
            } else Modifier)
            .testTag(if (shown != null) "stick-target-${shown.id}" else "stick-none"),
    )
}

@Composable
private fun StickActionButton(
        p: StickPhase,
        writer: StickWriter?,
        job: DurableJobs.Job?,
        jobs: DurableJobs,
        app: AppHost,
        key: String,
        shown: StickTarget?,
        asked: MutableSet<String>,
        scope: CoroutineScope,
        h: RestoreImage.Pointer?,
        armed: MutableState<StickTarget?>,
        held: MutableState<RestoreImage.Pointer?>,
) {
    when {
        // Arming is checked before busy, and the write uses the armed p.target, not shown, so
        // changing the picker cannot change which stick is erased.
        p is StickPhase.Arming -> RecoverButton("ERASE", "stick-confirm", Tone.Danger) {
            writeStick(writer, job, app, jobs, key, armed, held, p.target)
        }

        p.busy -> RecoverButton("WRITING", "stick-busy", enabled = false) {}

        shown != null && shown.needsAccess ->
            RecoverButton("ALLOW", "stick-allow") { askAccess(writer, asked, scope, shown) }

        // Arms the shown stick; ERASE then confirms the write.
        else -> RecoverButton(
            "WRITE", "stick-write",
            enabled = writer != null && h != null && shown != null && !shown.needsAccess,
        ) { if (shown != null) armed.value = shown }
    }
}

/** Starts fetching the image from the mirror; an earlier note is cleared. */
private fun fetchNow(
    base: String,
    key: String,
    app: AppHost,
    fetchNote: MutableState<String?>,
    fetchedHere: MutableState<Boolean>,
) {
    fetchedHere.value = true
    fetchNote.value = null
    RestoreImageDownload.start(app, base, key)
}

/** Asks for access to one stick that needs it; the id is recorded first so it is asked once. */
private fun askAccess(writer: StickWriter?, asked: MutableSet<String>, scope: CoroutineScope, target: StickTarget) {
    val w = writer ?: return
    asked += target.id
    scope.launch { w.requestAccess(target) }
}

/**
 * Writes the armed stick: the arm is cleared, a finished earlier job is dismissed so the next
 * lookup finds the new one, and the durable write starts.
 */
private fun writeStick(
    writer: StickWriter?,
    job: DurableJobs.Job?,
    app: AppHost,
    jobs: DurableJobs,
    key: String,
    armed: MutableState<StickTarget?>,
    held: MutableState<RestoreImage.Pointer?>,
    target: StickTarget,
) {
    val w = writer ?: return
    armed.value = null
    job?.let { if (!it.running) jobs.dismiss(it.id) }
    startStickWrite(app, jobs, w, target, held.value, key)
}

// Prints the restore-steps card for the current image and keeps the result as the fetch note.
private fun printRestoreCard(
    app: AppHost,
    h: RestoreImage.Pointer?,
    fetchNoteState: MutableState<String?>,
) {
    // With no image, null version and checksum are passed and a card still prints; its result
    // replaces the fetch note.
    fetchNoteState.value = app.printCard(RestoreSteps.cardHtml(h?.version, h?.sha256))
}

/**
 * Runs the stick write as a durable job keyed by the target's id. Each check before w.write throws
 * DurableJobs.Failed, so a refused step never touches the stick.
 */
fun startStickWrite(
    app: AppHost,
    jobs: DurableJobs,
    w: StickWriter,
    target: StickTarget,
    held: RestoreImage.Pointer?,
    key: String,
): DurableJobs.Job =
    jobs.start(
        "stick-write",
        "Writing the restore stick",
        target.id,
        "Writing the stick stopped unexpectedly. Unplug it, plug it back in and tap WRITE again.",
    ) { job ->
        job.progress(0f, "Checking the image signature and hash…")
        // A failed check surfaces its own message, and a null result means no image is held. These
        // are two separate user messages.
        val cached =
            withContext(Dispatchers.IO) { verifyCachedResult(app, key, held, job) }
                .getOrElse { throw DurableJobs.Failed(it.message ?: "The restore image failed its check.") }
                ?: throw DurableJobs.Failed(
                    "This device has no restore image yet. Connect to Wi-Fi and tap Fetch now."
                )
        // An image too old to carry the stick's own key cannot be written.
        if (withContext(Dispatchers.IO) { locateStickCfg(cached) } == null)
            throw DurableJobs.Failed(
                "This image is too old to carry the stick's own key. Tap FETCH NOW for the " +
                    "current image, then WRITE again."
            )
        // The paired signer signs the stick's own key; the user approves it once.
        job.progress(null, "Approve in Amber: this signs the stick's own key.")
        // A null patch means the signer did not sign, and nothing has been written at that point.
        val patch =
            stickKeyPatch(app, cached.file, cached.pointer.sha256)
                ?: throw DurableJobs.Failed(
                    "Amber did not sign the stick's key, so Rescue could not open it. Nothing was " +
                        "written. Tap WRITE to try again."
                )
        job.progress(null, "Preparing the stick…")
        // Computed only after signing because the expected hash depends on the patch, which
        // w.write also receives.
        val expectedHash = withContext(Dispatchers.IO) { expectedStickSha(cached, patch) }
        job.progress(0f, "Writing… keep the stick plugged in.")
        // A non-null return is an error message and becomes the job's failure. Null means written
        // and checked.
        w.write(
                target,
                cached.file,
                cached.pointer.bytes,
                expectedHash,
                { fraction ->
                    // At ~100% the write is done and the stick is being read back to check it.
                    job.progress(
                        fraction,
                        if (fraction < 0.999f) "Writing… keep the stick plugged in."
                        else "Reading the stick back to check it…",
                    )
                },
                patch,
            )
            ?.let { throw DurableJobs.Failed(it) }
        "Done and checked. Plug the stick into the server; Rescue opens it in one tap."
    }

/**
 * Whole decimal megabytes, truncated, with UK grouping: 1_234_567_890 gives "1,234".
 */
private fun mb(b: Long) = String.format(Locale.UK, "%,d", b / 1_000_000)

/** A remaining-time estimate from the running throughput, or null when there is no rate yet. */
fun timeLeft(remaining: Long, bps: Long): String? {
    if (bps <= 0L) return null
    // Whole seconds, truncated. For example, 150 MB left at 2 MB/s gives 75 s.
    val s = remaining / bps
    return when {
        // Under one second still shows "1 s", never "0 s".
        s < 60 -> "${s.coerceAtLeast(1)} s"
        // Rounds to the nearest minute: 75 s gives 1 min and 90 s gives 2 min. Hours below
        // truncate: 3725 s gives 1 h 2 min.
        s < 3600 -> "${(s + 30) / 60} min"
        else -> "${s / 3600} h ${(s % 3600) / 60} min"
    }
}

/** Status line, progress fraction (null for none) and colour for a download state, or null when
 *  there is nothing to show. */
fun downloadView(
    s: RestoreImageDownload.State,
    fetchedHere: Boolean,
    holdsImage: Boolean,
): Triple<String, Float?, Color>? =
    when (s) {
        is RestoreImageDownload.State.Busy ->
            when (val p = s.progress) {
                RestoreImage.Progress.Checking ->
                    Triple("Checking for a new image…", 0f, Seq1.display(0.7f))
                is RestoreImage.Progress.Downloading -> {
                    // With no measured rate, both the rate and the time left are omitted.
                    val rate =
                        if (p.bytesPerSec > 0) " · %.1f MB/s".format(Locale.UK, p.bytesPerSec / 1e6)
                        else ""
                    val eta = timeLeft(p.total - p.done, p.bytesPerSec)?.let { " · $it left" } ?: ""
                    Triple(
                        "${mb(p.done)} / ${mb(p.total)} MB$rate$eta",
                        p.done.toFloat() / p.total,
                        Seq1.display(0.7f),
                    )
                }
                is RestoreImage.Progress.Retrying ->
                    Triple(
                        "Connection dropped · resuming in ${p.inSecs} s · ${mb(p.done)} MB kept",
                        p.done.toFloat() / p.total,
                        Seq1.Amber300,
                    )
                is RestoreImage.Progress.Verifying ->
                    Triple(
                        "Checking the download against its signature…",
                        if (p.total > 0) p.done.toFloat() / p.total else 0f,
                        Seq1.display(0.7f),
                    )
            }
        is RestoreImageDownload.State.Failed ->
            Triple(
                if (s.kept > 0)
                    "Download paused. ${mb(s.kept)} MB kept; it carries on by itself, or tap RESUME."
                else s.message + " Tap FETCH NOW to try again.",
                null,
                Seq1.Amber300,
            )
        // Shown only when the fetch started on this device. Otherwise nothing is shown.
        RestoreImageDownload.State.AwaitingCosign ->
            if (fetchedHere)
                Triple(
                    if (holdsImage)
                        "A new image is waiting for your co-signature; this device keeps the one it has."
                    else
                        "The image is waiting for your co-signature. Co-sign it, then tap FETCH NOW.",
                    null,
                    Seq1.Amber300,
                )
            else null
        is RestoreImageDownload.State.Done ->
            if (fetchedHere)
                Triple(
                    if (s.updated) "Downloaded and checked: image ${s.version}."
                    else "Up to date.",
                    null,
                    Seq1.Teal,
                )
            else null
        // Idle shows no status line.
        RestoreImageDownload.State.Idle -> null
    }

// Lays out a monospaced caption above a recovery progress bar.
@Composable
internal fun ProgressSlot(text: String, fraction: Float, tag: String = "stick-progress") {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 30.dp)
            .testTag(tag),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text,
            style = mono(size = 11),
            color = Seq1.display(0.7f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        RecoverProgress(fraction) // shared track/fill = what Recover shows
    }
}

/**
 * Best-effort stick-encrypted-boot patch for a RESTORE image: locate
 * the `/cfg` region, mint a fresh stick seed, sign the cert with the
 * identity key, and build the patch for the image. Null when there is
 * no identity key, no `/cfg` region, or on ANY failure.
 */
internal suspend fun stickKeyPatch(
    app: AppHost, image: File, imageSha256: String,
): StickKey.Patch? {
    // With no identity key, null comes back before the image is read.
    val identityPub = app.identityPubkey ?: return null   // doctrine gate
    return try {
        // The file scan runs on the IO dispatcher; a missing `/cfg` region returns null from the
        // whole function, not just from the block.
        val cfg = withContext(Dispatchers.IO) { StickKey.locateCfg(image) } ?: return null
        val seed = StickKey.newSeed()
        val pub = StickKey.publicHex(seed)
        // createdAt is in whole seconds, e.g. 1_700_000_123_456 ms becomes 1_700_000_123.
        val certUnsigned = StickKey.unsignedCert(
            pubkey = identityPub,
            stickPubHex = pub,
            imageSha256 = imageSha256,
            createdAt = System.currentTimeMillis() / 1000,
        )
        val signed = app.signEvent(certUnsigned)
        // Anything thrown while signing or checking drops the patch to null.
        val cert = StickKey.checkSignedCert(signed, certUnsigned)
        withContext(Dispatchers.IO) {
            StickKey.patchFor(image, StickKey.record(seed, cert))
        }
    } catch (e: CancellationException) {
        // Coroutine cancellation must propagate; without this rethrow, the generic catch below
        // would swallow it and return null.
        throw e
    } catch (e: Exception) {
        null
    }
}
