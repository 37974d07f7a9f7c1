package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.Instant
import net.midevio.kit.ui.Lamp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.r4
import net.midevio.sessions.core.QueuePool
import net.midevio.sessions.core.QueueRules

/** One pool's status with round-timer editing. */
@Composable
private fun PoolCard(
    p: QueuePool,
    now: Instant,
    modifier: Modifier = Modifier,
    editing: Boolean,
    saving: Boolean,
    onToggleEdit: () -> Unit,
    onPick: (Int) -> Unit,
) {
    // Computed once per composition. Null means not stalled, and non-null drives the amber border,
    // tint, lamp and STALLED line together.
    val stall = QueueRules.stallReason(p, now)
    Column(
        modifier
            .fillMaxWidth()
            .border(1.dp, if (stall != null) Seq1.amber400.copy(alpha = 0.6f) else Seq1.display(0.12f), r4)
            .background(if (stall != null) Seq1.amber400.copy(alpha = 0.05f) else Color.Transparent, r4)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // header: pool name + round-timer toggle
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Order matters: a stalled pool shows amber even while jobs are running. Only a pool
            // with no stall and nothing running gets the pulsing idle lamp.
            when {
                stall != null -> Lamp(Seq1.amber400, label = "stalled")
                p.running > 0 -> Lamp(Seq1.teal, label = "running")
                else -> Lamp(Seq1.teal, label = "idle", pulsing = true)
            }
            Spacer(Modifier.width(8.dp))
            Text(
                p.pool.uppercase(),
                modifier = Modifier.weight(1f),
                style = mono(12, tracking = Track.widest),
                color = Seq1.display(0.8f)
            )
            // The toggle is disabled while saving, so the editor can't be opened or closed
            // mid-save. The label reads SAVING instead of the timer meanwhile.
            Row(
                Modifier
                    .border(1.dp, if (editing) Seq1.teal(0.6f) else Seq1.display(0.2f), r4)
                    .clickable(enabled = !saving, onClick = onToggleEdit)
                    .semantics { role = Role.Button; contentDescription = "set ${p.pool} round timer" }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    if (saving) "SAVING" else "ROUND ${p.round_minutes}m",
                    style = mono(10, tracking = Track.widest),
                    color = if (editing) Seq1.teal else Seq1.display(0.7f)
                )
                Spacer(Modifier.width(2.dp))
                Icon(if (editing) Ic.up else Ic.down, null, Modifier.size(12.dp),
                    tint = if (editing) Seq1.teal else Seq1.display(0.7f))
            }
        }
        // status line; "—" when the next round is unknown
        val next = QueueRules.parse(p.next_round_at)
        Text(
            buildString {
                // QueueRules.parse yields null for an absent or unparsable time, which prints "—"
                // instead of a countdown.
                append("next ").append(next?.let { QueueRules.inFor(now, it) } ?: "—")
                append(" · ready ").append(p.ready)
                append(" · parked ").append(p.parked)
                // Shows used over available burst slots, e.g. 2 running of 4 slots reads "running
                // 2/4".
                append(" · running ").append(p.running).append('/').append(p.burst_slots)
                val oldest = QueueRules.parse(p.oldest_ready_at)
                // The oldest age is shown only while something is ready, so a leftover timestamp
                // on an empty ready queue is hidden.
                if (oldest != null && p.ready > 0) append(" · oldest ").append(QueueRules.ago(oldest, now))
            },
            style = mono(11),
            color = Seq1.display(0.5f)
        )
        if (stall != null) Text("STALLED · $stall", style = mono(10, tracking = Track.widest), color = Seq1.amber300)

        if (editing) {
            // Scrolls sideways so the whole preset list fits a narrow card.
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Highlights the preset equal to round_minutes. If the current value isn't in
                // ROUND_PRESETS, no chip is highlighted.
                QueueRules.ROUND_PRESETS.forEach { m ->
                    val on = m == p.round_minutes
                    Text(
                        "${m}m",
                        Modifier
                            .background(if (on) Seq1.teal else Color.Transparent, r4)
                            .border(1.dp, if (on) Seq1.teal else Seq1.display(0.2f), r4)
                            .clickable { onPick(m) }
                            .semantics {
                                role = Role.Button
                                contentDescription = "set ${p.pool} round to $m minutes"
                            }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        style = mono(11, tracking = Track.wide),
                        color = if (on) Seq1.stone900 else Seq1.display(0.75f)
                    )
                }
            }
        }
    }
}
