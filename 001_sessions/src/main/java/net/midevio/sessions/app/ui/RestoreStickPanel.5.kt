package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.jobs.DurableJobs
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.app.recover.RestoreSteps
import net.midevio.sessions.app.recover.StickTarget
import net.midevio.sessions.app.recover.StickWriter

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
        job: DurableJobs.Job,
        jobs: DurableJobs,
        app: AppHost,
        key: String,
        shown: StickTarget?,
        asked: Set<String>,
        scope: CoroutineScope,
        h: RestoreImage.Pointer?,
        armed: MutableState<StickTarget?>,
        held: MutableState<Any?>,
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

// Prints the restore-steps card for the current image and keeps the result as the fetch note.
private fun printRestoreCard(
    app: AppHost,
    h: RestoreImage.Pointer?,
    fetchNoteState: MutableState<String>,
) {
    // With no image, null version and checksum are passed and a card still prints; its result
    // replaces the fetch note.
    fetchNoteState.value = app.printCard(RestoreSteps.cardHtml(h?.version, h?.sha256))
}
