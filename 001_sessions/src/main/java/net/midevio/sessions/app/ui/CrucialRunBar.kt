/*
 * Renders the status banner for a backup run to a Crucial drive. CrucialRunBar collects the
 * runner's phase, byte-progress and dismissed flows and passes them to crucialBarLine. When that
 * returns null, nothing is drawn. Otherwise it shows the text in the returned tone, a trailing
 * OPEN or CLOSE action and, when a fraction is given, a thin two-part progress track. Once the
 * dismissed flow is true, crucialBarLine returns null for Finished and Failed, so a dismissed
 * terminal run disappears.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.recover.CrucialRestore
import net.midevio.sessions.app.recover.CrucialRunner

/**
 * Persistent Crucial-backup progress bar.
 *
 * Inert when there's nothing to say; otherwise shows progress, then a
 * FINISHED or FAILED message that stays until dismissed. Tapping the bar
 * opens the run; the trailing action closes a finished or failed run.
 */
@Composable
fun CrucialRunBar(runner: CrucialRunner, onOpen: () -> Unit) {
    val phase by runner.phase.collectAsState()
    val bytes by runner.bytes.collectAsState()
    val dismissed by runner.dismissed.collectAsState()

    // Returning early emits no UI for this composition, which is how the bar stays inert.
    val line = crucialBarLine(phase, bytes, dismissed) ?: return
    val (text, tone, fraction) = line
    // Both terminal phases switch the trailing label to CLOSE and its action to runner.dismiss
    // instead of onOpen.
    val finished = phase is CrucialRestore.Phase.Finished ||
        phase is CrucialRestore.Phase.Failed
    // Keyed on finished, runner and onOpen, so the lambda is rebuilt when the phase becomes
    // terminal and does not keep calling onOpen.
    val onTrail: () -> Unit = remember(finished, runner, onOpen) {
        { if (finished) runner.dismiss() else onOpen() }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .background(tone.copy(alpha = 0.10f))
            .clickable(role = Role.Button, onClick = onOpen)
            .testTag("crucial-run-bar"),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text,
                modifier = Modifier.weight(1f),
                color = tone,
                maxLines = 1,
                style = mono(10, tracking = Track.wide),
            )
            // This clickable is nested inside the column's clickable, so a tap on the label runs
            // onTrail rather than onOpen.
            Text(
                if (finished) "CLOSE" else "OPEN",
                modifier = Modifier
                    .clickable(role = Role.Button, onClick = onTrail)
                    .padding(start = 8.dp),
                color = Seq1.display(0.5f),
                style = mono(9, tracking = Track.widest),
            )
        }
        if (fraction != null) {
            Row(Modifier.fillMaxWidth().height(2.dp)) {
                // Compose requires weights greater than zero, so each side of the track is emitted
                // only when its share is non-empty, at fraction 0 or 1.
                if (fraction > 0f) {
                    Row(Modifier.weight(fraction).height(2.dp).background(tone)) {}
                }
                if (fraction < 1f) {
                    Row(Modifier.weight(1f - fraction).height(2.dp)) {}
                }
            }
        }
    }
}

/**
 * The banner's one line for a phase: (text, tone, progress 0..1 or
 * null for an indeterminate/terminal bar).  Any other phase is silence: null.
 * A dismissed Finished/Failed is silence too.
 */
fun crucialBarLine(
    phase: CrucialRestore.Phase,
    bytes: Pair<Long, Long>?,
    dismissed: Boolean,
): Triple<String, Color, Float?>? = when (phase) {
    is CrucialRestore.Phase.Unlocking -> Triple(
        "CRUCIAL DRIVE PLUGGED IN · ENTER YOUR YUBIKEY PIN TO BACK UP",
        Seq1.amber300, null,
    )
    is CrucialRestore.Phase.Running -> {
        val total = CrucialRestore.STAGES.size
        // Caps done at the stage count, so an overshooting counter still yields at most a full
        // bar.
        val doing = phase.done.coerceAtMost(total)
        // Progress inside the current stage. For example, with 4 stages, done 1 and bytes 50 of
        // 100: within is 0.5 and the fraction is (1 + 0.5) / 4 = 0.375, shown as STEP 2 OF 4.
        val within = if (bytes != null) bytes.first.toFloat() / bytes.second else 0f
        val detail = if (bytes != null) {
            " · ${crucialMb(bytes.first)} of ${crucialMb(bytes.second)}"
        } else {
            ""
        }
        // The displayed step is one-based and is capped at total, so the last stage reads STEP 4
        // OF 4 rather than 5.
        Triple(
            "BACKING UP TO CRUCIAL · STEP ${(doing + 1).coerceAtMost(total)} OF $total$detail · DON'T UNPLUG",
            Seq1.teal,
            ((doing.toFloat() + within) / total).coerceIn(0f, 1f),
        )
    }
    is CrucialRestore.Phase.Finished -> if (dismissed) {
        // A dismissed terminal phase yields null, which hides the bar.
        null
    } else if (phase.report.passed) {
        Triple(
            if (phase.report.safeToUnplug) {
                "CRUCIAL BACKUP DONE · SAFE TO UNPLUG"
            } else {
                "CRUCIAL BACKUP DONE · START9 CHECK FAILED, LEAVE IT IN"
            },
            if (phase.report.safeToUnplug) Seq1.teal else Seq1.amber300,
            null,
        )
    } else {
        Triple("CRUCIAL BACKUP DID NOT FINISH · OPEN RECOVER", Seq1.amber300, null)
    }
    is CrucialRestore.Phase.Failed -> if (dismissed) {
        null
    } else {
        Triple("CRUCIAL BACKUP STOPPED · OPEN RECOVER", Seq1.amber300, null)
    }
    else -> null
}
