package net.midevio.sessions.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.Instant
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.core.QueuePool
import net.midevio.sessions.core.QueueRules
import net.midevio.sessions.core.QueueTask

@Composable
private fun QueuesBoard(
    pools: List<QueuePool>,
    tasks: List<QueueTask>,
    now: Instant,
    fit: Int,
    f: Dp,
    expanded: SnapshotStateMap<String, Boolean>,
    card: @Composable (QueuePool, Modifier) -> Unit,
) {
    // pools WITH pending tasks claim a column of their own, left to right; pools with nothing pending go to the compact NOTHING PENDING row the summary line leads
    // into, and tasks whose pool is unknown share one extra column
    val busy = pools.filter { p -> tasks.any { it.pool == p.pool } }
    // Subtraction goes by equality of QueuePool, so any pool equal to a busy one is dropped from
    // the idle row.
    val idle = pools - busy.toSet()
    val orphans = tasks.filter { t -> pools.none { it.pool == t.pool } }
    // The orphan column takes one share of the width like any busy pool, so three busy pools plus
    // orphans split the fit four ways.
    val columns = busy.size + if (orphans.isEmpty()) 0 else 1
    val width = boardColumnWidth(f, columns, fit)
    Column(Modifier.fillMaxSize().padding(top = 12.dp)) {
        Text(pendingSummary(tasks, now), Modifier.fillMaxWidth().padding(horizontal = BoardPad), color = Seq1.display(.45f),
            textAlign = TextAlign.Center, style = mono(10, track = Track.widest))
        if (idle.isNotEmpty())
            Column(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // With no tasks at all, the summary line already reads NOTHING PENDING, so the
                // label would only repeat it.
                if (tasks.isNotEmpty()) {
                    Text("NOTHING PENDING", color = Seq1.display(.35f), style = mono(9, track = Track.x2))
                    Spacer(Modifier.height(6.dp))
                }
                // idle cards are capped just above the column floor rather than stretching across the screen
                val idleWidth = minOf(boardColumnWidth(f, idle.size, fit), BoardColumnMin + 60.dp)
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = BoardPad),
                    horizontalArrangement = Arrangement.spacedBy(BoardGap), verticalAlignment = Alignment.Top) {
                    idle.forEach { card(it, Modifier.width(idleWidth)) }
                }
            }
        // This is skipped only when there are no tasks: every task either matches a pool, making
        // that pool busy, or falls into the orphan column, so columns is zero exactly when tasks
        // is empty. weight(1f) gives the board whatever height remains below the summary and idle
        // row.
        if (columns > 0) Box(Modifier.padding(top = 12.dp).weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            Row(Modifier.fillMaxHeight().horizontalScroll(rememberScrollState()).padding(horizontal = BoardPad),
                horizontalArrangement = Arrangement.spacedBy(BoardGap), verticalAlignment = Alignment.Top) {
                busy.forEach { p ->
                    BoardColumn(width, header = { card(p, Modifier.fillMaxWidth()) }) { boardColumnEntries(p, tasks, now, expanded) }
                }
                if (orphans.isNotEmpty())
                    BoardColumn(width, header = { UnroutedCard() }) { controlRoomEntries(orphans, now, expanded) }
            }
        }
    }
}

// the eyebrow summary leading the board: ready to dispatch, pending but needing a session (neither ready nor deferred), and deferred
private fun pendingSummary(tasks: List<QueueTask>, now: Instant): String =
    if (tasks.isEmpty()) "NOTHING PENDING" else buildString {
        append("PENDING").append(" · ").append(tasks.count { it.ready }).append(" ready")
        // This middle count excludes both ready and deferred tasks. For example, 2 ready, 1
        // deferred and 2 others give "2 ready · 2 need a session · 1 deferred".
        append(" · ").append(tasks.count { !it.ready && !QueueRules.isDeferred(it, now) }).append(" need a session")
        append(" · ").append(tasks.count { QueueRules.isDeferred(it, now) }).append(" deferred")
    }
