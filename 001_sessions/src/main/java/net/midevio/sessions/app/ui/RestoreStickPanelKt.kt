package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.jobs.DurableJobs
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.app.recover.RestoreImageDownload
import net.midevio.sessions.app.recover.RestoreSteps
import net.midevio.sessions.app.recover.StickTarget
import net.midevio.sessions.app.recover.StickWriter

// Body of the restore-stick card: the intro, the image line, the stick status,
// the links and, when asked for, the written-out steps.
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
    asked: Set<String>,
    scope: CoroutineScope,
    armed: MutableState<Boolean>,
    held: MutableState<Boolean>,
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
        choices = { StickChoices(writer, shown, p, sticks, selectedId) },
        actions = { StickActions(p, writer, job, jobs, app, key, shown, asked, scope, h, armed, held) },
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
        RecoverLink("PRINT CARD", "restore-print-card") { printCard(app, h, fetchNote) }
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
