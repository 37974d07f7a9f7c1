package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.core.NetJob

/** Render one [NetJob] inline — headline, recent steps, next action and buttons. */
@Composable
private fun JobView(j: NetJob, busy: Boolean, onCancel: () -> Unit, onNew: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().testTag("net-restore-job"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Only the exact phase "failed" turns the headline amber. Any other phase, including an
        // empty one, uses the normal display colour.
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
        // An empty next action adds no Text at all, so neither a blank line nor the
        // net-restore-job-next tag appears.
        if (j.next.isNotEmpty()) {
            Text(
                j.next,
                style = mono(11),
                color = Seq1.display(0.75f),
                modifier = Modifier.testTag("net-restore-job-next"),
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel — only while the job is cancellable.
            if (j.cancellable) {
                // Both buttons stay visible but disabled while busy. Their conditions are
                // independent, so a job that is cancellable yet not running shows both.
                RecoverButton("CANCEL", "net-restore-cancel", Tone.Plain, enabled = !busy, onClick = { onCancel() })
            }
            // "New restore" — once the prior job is no longer running.
            if (!j.running) {
                RecoverButton("NEW RESTORE", "net-restore-new", Tone.Plain, enabled = !busy, onClick = { onNew() })
            }
        }
    }
}
