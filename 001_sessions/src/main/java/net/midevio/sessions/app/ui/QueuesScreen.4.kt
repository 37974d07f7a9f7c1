package net.midevio.sessions.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.Instant
import net.midevio.sessions.core.QueueRules
import net.midevio.sessions.core.QueueTask

/**
 * One board column of the given width: the header above a lazily scrolled list
 * filled by [content].
 */
@Composable
private fun BoardColumn(
    width: Dp,
    header: @Composable () -> Unit,
    content: androidx.compose.foundation.lazy.LazyListScope.() -> Unit,
) {
    Column(Modifier.width(width).fillMaxHeight()) {
        header()
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(top = 8.dp, bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}

/**
 * Lists a pool's tasks in queue order; deferred tasks are collected in a
 * collapsible section, ordered by their deferral time.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.poolTasks(
    pool: String,
    tasks: List<QueueTask>,
    now: Instant,
    expanded: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean>,
) {
    val sorted = QueueRules.sorted(tasks)
    // partition keeps the queue order from sorted in both lists; a task moves between them as now
    // passes its deferral.
    val (later, mine) = sorted.partition { QueueRules.isDeferred(it, now) }
    // Keys must be unique within one LazyColumn; partition makes the two lists disjoint, so a task
    // id appears once. A missing map entry counts as collapsed, so the first tap stores true.
    items(mine, key = { it.id }) { t ->
        TaskRow(
            t,
            now,
            expanded[t.id] == true,
            onToggle = remember(expanded, t) { { expanded[t.id] = expanded[t.id] != true } },
        )
    }
    // With nothing deferred, no section header is emitted at all.
    if (later.isNotEmpty()) {
        // The pool name keeps each pool's section state and lazy key separate; these keys share
        // one map with task ids.
        val laterKey = "deferred-$pool"
        // Read during composition; the click stores its negation, and the map write triggers
        // recomposition.
        val laterOpen = expanded[laterKey] == true
        item(key = laterKey) {
            Row(
                Modifier.fillMaxWidth()
                    .clickable { expanded[laterKey] = !laterOpen }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (laterOpen) Icons.Filled.KeyboardArrowDown else Icons.Filled.KeyboardArrowRight,
                    null,
                    Modifier.size(14.dp),
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    "DEFERRED: Later (${later.size})",
                    color = TextMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        if (laterOpen) {
            // A missing deferral time sorts ahead of any set one; times compare as text.
            items(later.sortedBy { it.deferred_until ?: "" }, key = { it.id }) { t ->
                TaskRow(
                    t,
                    now,
                    expanded[t.id] == true,
                    onToggle = remember(expanded, t) { { expanded[t.id] = expanded[t.id] != true } },
                )
            }
        }
    }
}
