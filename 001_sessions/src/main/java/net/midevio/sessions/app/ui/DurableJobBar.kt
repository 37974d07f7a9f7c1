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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.jobs.DurableJobs

// The slim app-wide background-job bar. It renders only while a job is running or a recovery is
// waiting: one teal line with an optional progress strip (busy) or amber (interrupted), never a modal.
@Composable
fun DurableJobBar(jobs: net.midevio.sessions.app.jobs.DurableJobs, onOpen: () -> Unit) {
    val all by jobs.jobs.collectAsState()
    val (text, color, fraction) = durableJobLine(all) ?: return
    // This must match the amber branch of durableJobLine (first job interrupted, none running), so
    // CLOSE appears only on the amber bar.
    val interrupted = all.firstOrNull()?.status == DurableJobs.Status.Interrupted && all.none { it.running }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.10f))
            .clickable(role = Role.Button, onClick = onOpen)
            .testTag("durable-job-bar"),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text, style = mono(10, tracking = Track.wide), color = color, maxLines = 1, modifier = Modifier.weight(1f))
            Text(
                if (interrupted) "CLOSE" else "OPEN",
                style = mono(9, tracking = Track.widest),
                color = Seq1.display(0.50f),
                modifier = Modifier.clickable(role = Role.Button) {
                    // This inner clickable takes the tap, so the bar's onOpen does not also fire;
                    // when interrupted it dismisses the first job instead of opening.
                    if (interrupted) all.firstOrNull()?.let { jobs.dismiss(it.id) }
                    else onOpen()
                }.padding(start = 8.dp),
            )
        }
        // A null fraction (no known progress, or interrupted) draws no strip.
        if (fraction != null) {
            Row(modifier = Modifier.fillMaxWidth().height(2.dp)) {
                // A zero weight is not allowed, so each side is only laid out when it has width.
                if (fraction > 0f) {
                    // Example: fraction 0.3 fills 30% of the width in color and leaves 70% empty.
                    Row(modifier = Modifier.weight(fraction).height(2.dp).background(color)) {}
                }
                if (fraction < 1f) {
                    Row(modifier = Modifier.weight(1f - fraction).height(2.dp)) {}
                }
            }
        }
    }
}

// Done or failed jobs get no bar; it only shows for a job still running or an interrupted one
// that still waits for an answer.
fun durableJobLine(all: List<DurableJobs.Job>): Triple<String, Color, Float?>? {
    val running = all.firstOrNull { it.running }
    if (running != null) {
        // Example: title "Export", fraction 0.426 gives "EXPORT · 42% · " plus the line, because
        // toInt truncates; a null fraction drops the percent part.
        return Triple(
            "${running.title.uppercase()}${running.fraction?.let { " · ${(it * 100).toInt()}%" } ?: ""} · ${running.line}",
            Seq1.teal,
            running.fraction,
        )
    }
    // With nothing running, only the first job decides: an interrupted job further down the list
    // shows no bar.
    val last = all.firstOrNull() ?: return null
    return if (last.status == DurableJobs.Status.Interrupted)
        Triple("${last.title.uppercase()} DID NOT FINISH · OPEN RECOVER", Seq1.amber300, null)
    else null
}
