package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.core.QueuePool
import net.midevio.sessions.core.QueueRules
import net.midevio.sessions.core.QueueTask
import net.midevio.sessions.core.QueuesOverview

@Composable
private fun BoxWithConstraintsScope.QueuesBoxContent(
    wide: Boolean,
    data: QueuesOverview?,
    pools: List<QueuePool>,
    tasks: List<QueueTask>,
    now: Instant?,
    expanded: SnapshotStateMap<String, Boolean>,
    saving: String,
    onSetRound: (QueuePool, Int) -> Unit,
    editing: MutableState<String?>,
) {
    val fit = boardFit(maxWidth)
    when {
        // The board needs wide mode, loaded data and room for at least two columns. Otherwise the
        // single list is used. now must be non-null here.
        wide && data != null && fit >= 2 -> QueuesBoard(pools, tasks, now!!,
            fit, maxWidth, expanded) { p, m ->
            QueuesContentCard(now, saving, onSetRound, editing, p, m)
        }
        else -> {
            // Wide layouts cap the column at 760dp.
            val on = if (wide) Modifier.widthIn(max = 760.dp) else Modifier
            LazyColumn(
                modifier = on.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = 16.dp, top = 12.dp, end = 16.dp, bottom = 120.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                QueuesListContent(pools, data, tasks, now, expanded,
                    saving, onSetRound, editing)
            }
        }
    }
}

@Composable
private fun PoolLabel(p: QueuePool) {
    Text(
        p.pool.uppercase(),
        color = Seq1.teal(0.6f),
        style = mono(9, tracking = Track.x2),
        modifier = Modifier.padding(top = 8.dp),
    )
}

/** The pool cards, the pending group, each pool's tasks and the
 *  tasks that belong to no listed pool. */
private fun LazyListScope.QueuesListContent(
    pools: List<QueuePool>,
    data: QueuesOverview?,
    tasks: List<QueueTask>,
    now: Instant?,
    expanded: SnapshotStateMap<String, Boolean>,
    saving: String,
    onSetRound: (QueuePool, Int) -> Unit,
    editing: MutableState<String?>,
) {
    // The "pool-", "group-" and "task-" prefixes keep keys from different row kinds apart.
    // LazyColumn requires every key to be unique, so two pools with the same name would clash.
    items(pools, key = { "pool-${it.pool}" }) { p ->
        QueuesContentCard(now!!, saving, onSetRound, editing, p)
    }
    // now is asserted when this header composes, so it must be set whenever data is.
    if (data != null) {
        item(key = "pending-head") {
            Text(
                pendingSummary(tasks, now!!),
                color = Seq1.display(0.45f),
                style = mono(10, tracking = Track.widest),
                modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
            )
        }
    }

    for (p in pools) {
        val all = tasks.filter { it.pool == p.pool }
        // A pool with no tasks gets a card but no group label.
        if (all.isNotEmpty()) {
            item(key = "group-${p.pool}") { PoolLabel(p) }
            poolTasks(p.pool, all, now!!, expanded)
        }
    }

    // These are tasks whose pool matches none of the listed pools, so each task appears in exactly
    // one group, either its pool's or this one.
    val orphans = tasks.filter { t -> pools.none { it.pool == t.pool } }
    if (orphans.isNotEmpty()) {
        item(key = "group-orphans") { OrphansHeader() }
        items(QueueRules.sorted(orphans), key = { "task-${it.id}" }) { t ->
            TaskRow(t, now!!, expanded)
        }
    }
}
