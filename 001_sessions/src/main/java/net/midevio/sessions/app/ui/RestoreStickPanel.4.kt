package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.jobs.DurableJobs
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.app.recover.RestoreImageDownload
import net.midevio.sessions.app.recover.StickTarget
import net.midevio.sessions.app.recover.StickWriter

@Composable
fun RestoreStickPanel(
    app: AppHost,
    jobs: DurableJobs,
    writer: StickWriter?,
    base: String,
    key: String,
) {
    /** The image pointer handed to the stick write, or null. */
    var held by remember { mutableStateOf<RestoreImage.Pointer?>(null) }
    var looked by remember { mutableStateOf(false) }
    var fetchNote by remember { mutableStateOf<String?>(null) }

    val allJobs by jobs.jobs.collectAsState()
    val stickJob = allJobs.firstOrNull { it.kind == StickWriteFlow.KIND && isStickWriteJob(it, key) }
    var armed by remember { mutableStateOf<StickTarget?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on the job id and phase, so this restarts when a different stick job appears or its
    // phase changes. The phase is checked at that moment.
    LaunchedEffect(stickJob?.id, StickWriteFlow.phaseOf(stickJob)) {
        if (StickWriteFlow.phaseOf(stickJob) == StickPhase.Succeeded) {
            // The id is captured before the delay so the dismissed row is the one that succeeded.
            val jobId = stickJob?.id
            delay(4000) // keep the finished row briefly before clearing it
            if (jobId != null) jobs.dismiss(jobId)
        }
    }

    // Coroutines started earlier read the latest phase and job through these without being
    // restarted.
    val phaseNow by rememberUpdatedState(StickWriteFlow.phaseOf(stickJob))
    val jobNow by rememberUpdatedState(stickJob)
    var sticks by remember { mutableStateOf<List<StickTarget>>(emptyList()) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    /** Ids of the targets access has already been asked for. */
    val asked = remember { mutableSetOf<String>() }
    var showSteps by remember { mutableStateOf(false) }

    // Asks the writer for access to the stick in the background; failures are ignored.
    fun askAccess(t: StickTarget) {
        val w = writer ?: return
        // The id is recorded before the request runs, so it stays in the set even if the request
        // fails.
        asked.add(t.id)
        scope.launch { runCatching { w.requestAccess(t) } }
    }

    val dl by RestoreImageDownload.state.collectAsState()
    var fetchedHere by remember { mutableStateOf(false) }

    /** Starts fetching the restore image; for the default URL and key the app fetches it itself. */
    fun fetchNow() {
        fetchNote = null
        fetchedHere = true
        if (base == "https://media.vendor.example/dr/restore-image/" && key == "ga2dzlHJZyyOE/bOEz8M4MbzEoFRMwTzflZkn+zY7HM=") {
            app.fetchRestoreImage()
        } else {
            RestoreImageDownload.start(app, base, key)
        }
    }

    fun write(target: StickTarget) {
        val w = writer ?: return
        armed = null
        // A finished earlier job is cleared so the next lookup finds the new one. A running job is
        // left alone.
        stickJob?.let { if (!it.running) jobs.dismiss(it.id) }
        startStickWrite(app, jobs, w, target, held, key)
    }

    // Poll for sticks until at least one is found.
    LaunchedEffect(writer) {
        while (writer != null) {
            // On failure the previous list is kept and polling retries after 4000 ms.
            runCatching { sticks = writer.listStickTargets() }
            if (sticks.isNotEmpty()) break
            delay(4000)
        }
    }
    // Falls back to the first stick when nothing is selected or the selected id is gone. Null when
    // no sticks are listed.
    val selected = sticks.firstOrNull { it.id == selectedId } ?: sticks.firstOrNull()
    LaunchedEffect(selected?.id) { selected?.let { askAccess(it) } }
}
