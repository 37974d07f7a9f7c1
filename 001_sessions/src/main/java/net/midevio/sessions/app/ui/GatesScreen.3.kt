package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.core.Gate

/**
 * The caller supplies now, so the due and waited labels measure from one shared instant.
 */
@Composable
private fun GateRow(g: Gate, now: Long, onOpen: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (g.urgent) Seq1.amber400.copy(alpha = 0.06f) else Seq1.display(0.03f),
                CardShape,
            )
            .border(
                1.dp,
                if (g.urgent) Seq1.amber400.copy(alpha = 0.4f) else Seq1.display(0.10f),
                CardShape,
            )
            .clickable(role = Role.Button, onClick = onOpen)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A blank or whitespace-only headline falls back to the question, so the row never shows
        // an empty title.
        Text(
            if (g.headline.isNotBlank()) g.headline else g.question,
            style = mono(12, FontWeight.SemiBold).copy(lineHeight = 17.sp),
            color = Seq1.display(0.9f),
        )
        // Badges keep this fixed order, each followed by an 8dp gap; the waited text is always
        // last and has no trailing gap.
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (g.urgent) {
                Text("URGENT", style = mono(9, FontWeight.Bold, Track.widest), color = Seq1.amber400)
                Spacer(Modifier.width(8.dp))
            }
            if (g.isAction()) {
                Text("NO DECISION", style = mono(9, tracking = Track.widest), color = Seq1.display(0.4f))
                Spacer(Modifier.width(8.dp))
            }
            if (g.isRelaying()) {
                Text("SENDING YOUR ANSWER", style = mono(9, tracking = Track.widest), color = Seq1.teal)
                Spacer(Modifier.width(8.dp))
            }
            // The photo count shows only for photo-review gates with at least one image, so an
            // empty list never renders "0 PHOTOS".
            if (g.isPhotoReview() && g.images.isNotEmpty()) {
                Text("${g.images.size} PHOTOS", style = mono(9, tracking = Track.widest), color = Seq1.display(0.4f))
                Spacer(Modifier.width(8.dp))
            }
            // The due label is omitted when GateRules.due returns null, and turns amber only when
            // dueSoon holds for the same instant.
            GateRules.due(g, now)?.let { label ->
                Text(
                    label,
                    style = mono(9, FontWeight.Bold, Track.widest),
                    color = if (GateRules.dueSoon(g, now)) Seq1.amber400 else Seq1.display(0.5f),
                )
                Spacer(Modifier.width(8.dp))
            }
            Text(
                GateRules.waited(g.raised_ms, now),
                style = mono(9, tracking = Track.widest),
                color = Seq1.display(0.35f),
            )
        }
    }
}
