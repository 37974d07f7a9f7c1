package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.jobs.DurableJobs
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.app.recover.RestoreImageDownload
import net.midevio.sessions.app.recover.StickTarget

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
    var held by remember { mutableStateOf<RestoreImage.Pointer?>(null) }
    /** Whether the pointer has been read at all. */
    var looked by remember { mutableStateOf(false) }
    /** What the last fetch reported. */
    var fetchNote by remember { mutableStateOf<String?>(null) }
    // Writing a stick is a durable job, so it outlives the screen it was started from.
    val jobs = remember(app) { DurableJobs.of(app) }
    val allJobs by jobs.jobs.collectAsState()
    // Only the first job of the stick kind drives the panel.
    val job = allJobs.firstOrNull { it.kind == STICK_JOB }
    /** The stick armed for writing, cleared again after [ARM_MS]. */
    var armed by remember { mutableStateOf<StickTarget?>(null) }

    val phase = stickPhase(job, armed)
    // The loops read these on every pass instead of the values they were launched with.
    val phaseNow by rememberUpdatedState(phase)
    val jobNow by rememberUpdatedState(job)
    var sticks by remember { mutableStateOf<List<StickTarget>>(emptyList()) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    var showSteps by remember { mutableStateOf(false) }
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
        held = withContext(Dispatchers.IO) { loadPointer(app, key) }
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

    val dl by RestoreImageDownload.state.collectAsState()
    var fetchedHere by remember { mutableStateOf(false) }

    // Starts fetching the image from the mirror.
    fun fetchNow() {
        fetchedHere = true
        fetchNote = null
        RestoreImageDownload.start(app, base, key, onNote = { fetchNote = it })
    }

    // Runs on every download state change, but only Done reloads the pointer.
    LaunchedEffect(dl) {
        // Re-read the pointer whenever a fetch has finished.
        if (dl is RestoreImageDownload.State.Done) {
            held = withContext(Dispatchers.IO) { loadPointer(app, key) }
        }
    }

    LaunchedEffect(looked) {
        // A download already under way, possibly started before this screen was opened, is not
        // started twice.
        if (looked && !RestoreImageDownload.running) {
            // With a pointer already held, fetch only when the check on a thread says so.
            if (held != null && !withContext(Dispatchers.IO) { pointerReady(app) }) return@LaunchedEffect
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
        val noSticks = sticks.isEmpty()
        if (intro != null) {
            Note(intro)
        }
        if (noSticks) {
            if (android && writer != null) {
                Note("Plug in a USB stick that is not in use — every one you plug in is listed here, with how it is started.")
                Note("Each stick answers for itself and nothing of yours is moved.")
            } else {
                Note("Plug in a USB stick that is not in use on something else — it will appear here.")
                Note("Every server keeps its own spare: one with that server's name on it, prepared before anything went wrong.")
            }
        }
        fetchNote?.let { Prose("$it.") }
        if (RestoreImageDownload.running) {
            Prose("Getting the image from the mirror…")
        }
    }
}
