package net.midevio.sessions.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.r4
import net.midevio.sessions.core.QueueRules
import net.midevio.sessions.core.QueueTask

// One queue task as a bordered, clickable row: priority, title, a metadata line and,
// when open, the deferral reason, description and short id.
@Composable
private fun TaskRow(t: QueueTask, now: Instant, open: Boolean, onToggle: () -> Unit) {
    // A null reason means the task is ready, which gives the "ready" text and the teal colour
    // below.
    val park = QueueRules.parkReason(t, now)
    // If the timestamp can't be parsed, the age segment is dropped instead of failing the row.
    val created = QueueRules.parse(t.created_at)
    Column(
        Modifier.fillMaxWidth()
            .border(1.dp, Seq1.display(if (open) 0.20f else 0.08f), r4)
            .clickable(onClick = onToggle).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row {
            // Priority is uppercased for both the label and the colour match, so any casing gets
            // the same colour; a blank priority shows a dash, and unknown values use the dim
            // default.
            Text(
                t.priority.uppercase().ifBlank { "—" },
                style = mono(9, tracking = Track.widest), color = when (t.priority.uppercase()) {
                    "CRITICAL" -> Seq1.red400; "HIGH" -> Seq1.amber300; else -> Seq1.display(0.40f)
                }, modifier = Modifier.width(64.dp).padding(top = 2.dp),
            )
            Text(t.title, style = mono(12), color = Seq1.display(if (t.ready) 0.85f else 0.50f),
                modifier = Modifier.weight(1f), maxLines = if (open) Int.MAX_VALUE else 2,
                overflow = TextOverflow.Ellipsis)
        }
        // The 64.dp start padding matches the priority column's width, so this line and the open
        // details line up under the title.
        Text(buildString {
            append(t.system); if (created != null) append(" · ${QueueRules.ago(created, now)}")
            append(" · ${park ?: "ready"}")
        }, style = mono(10), color = if (park == null) Seq1.teal(0.7f) else Seq1.display(0.35f),
            modifier = Modifier.padding(start = 64.dp))
        if (open) {
            if (!t.deferred_reason.isNullOrBlank())
                Text("deferred: ${t.deferred_reason}", style = mono(10).copy(fontStyle = FontStyle.Italic),
                    color = Seq1.display(0.45f), modifier = Modifier.padding(start = 64.dp, top = 4.dp))
            Text(t.description.ifBlank { "No description." }, style = mono(11), color = Seq1.display(0.60f),
                modifier = Modifier.padding(start = 64.dp, top = 4.dp))
            // take(8) also accepts ids shorter than eight characters.
            Text(t.id.take(8), style = mono(9, tracking = Track.wide), color = Seq1.display(0.30f),
                modifier = Modifier.padding(start = 64.dp, top = 2.dp))
        }
    }
}
