/*
 * Polls a QueuesOverview every 15 seconds into remembered state and draws it as a top bar with
 * totals, two fading banners, and either a multi-column board or a single lazy list. The board is
 * used only on wide layouts once an overview has loaded and boardFit finds room for at least two
 * columns; otherwise QueuesListContent lists pool cards, then per-pool task groups, then tasks
 * matching no listed pool. A round change goes from a pool card's picker through QueuesContentCard
 * and onSetRound up to queuesScreenSave, whose reply overview replaces the polled data. Task and
 * deferred-section open state lives in one snapshot map keyed by task id or "deferred-<pool>",
 * shared by both layouts, and a single remembered name keeps at most one pool's picker open.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Lamp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.r4
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.QueuePool
import net.midevio.sessions.core.QueueRules
import net.midevio.sessions.core.QueueTask
import net.midevio.sessions.core.QueuesOverview

/**
 * Space between board columns and cards; boardFit and boardColumnWidth count one gap between each
 * pair of neighbouring columns.
 */
val BoardGap = 12.dp
/**
 * Horizontal padding on each side of the board, subtracted twice from the width before columns are
 * fitted.
 */
private val BoardPad = 16.dp
/**
 * Narrowest column the board lays out. With the 16dp pad and 12dp gap each column costs 312dp:
 * boardFit(1000.dp) is (1000 − 32 + 12) / 312 ≈ 3.14, so 3, and the board needs at least 644dp to
 * fit two.
 */
val BoardColumnMin = 300.dp
/**
 * Upper bound applied by boardColumnWidth, so a few columns on a very wide screen stop growing and
 * sit centred instead of stretching.
 */
val BoardColumnMax = 560.dp

/** Background refresh cadence for the board. */
private const val REFRESH_INTERVAL_MILLIS = 15_000L

/** Entry point: fetches the overview, refreshes it every [REFRESH_INTERVAL_MILLIS], and
 *  hands the screen state to [QueuesContent]. */
@Composable
fun QueuesScreen(vm: SessionsViewModel, wide: Boolean, onDone: () -> Unit) {
    // Scope tied to this composition; saves launched in it are cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // Last overview received, from a poll or a save reply; null until the first one arrives.
    val data = remember { mutableStateOf<QueuesOverview?>(null) }
    // Error, hint and saving hold the banner text, the round-change feedback and the name of the
    // pool whose save is in flight, for as long as the screen stays composed.
    val error = remember { mutableStateOf<String?>(null) }
    val hint = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf<String?>(null) }

    // Fetch on entry, then keep refreshing the board once per interval.
    LaunchedEffect(Unit) {
        // The loop has no exit of its own; it ends when the effect is cancelled as the screen
        // leaves composition, and the refresh lets that cancellation through by rethrowing it.
        while (true) {
            queuesScreenRefresh(vm, data, error)
            // The delay starts after the poll finishes, so fetch starts are the poll time plus 15
            // s apart and polls never overlap.
            delay(REFRESH_INTERVAL_MILLIS)
        }
    }

    // Reading the state values here subscribes this composable to them, so any change redraws the
    // content.
    val overview = data.value
    val errorText = error.value
    val hintText = hint.value
    val savingText = saving.value
    // Remembered so QueuesContent receives the same lambda on each recomposition; a new one is
    // built only if the scope or view model changes.
    val onAction = remember(scope, vm) {
        { pool: QueuePool, minutes: Int ->
            queuesScreenSave(scope, saving, vm, data, hint, pool, minutes)
        }
    }
    QueuesContent(overview, errorText, hintText, savingText, wide, onDone, onAction)
}

/**
 * One poll of the overview. A failure keeps the last overview on screen, and the banner wording
 * says whether anything has loaded yet; leaving the screen cancels the poll rather than counting
 * as an error.
 */
private suspend fun queuesScreenRefresh(
    vm: SessionsViewModel,
    data: MutableState<QueuesOverview?>,
    error: MutableState<String?>,
) {
    try {
        // Captured before the request so that a save finishing during the await can be detected by
        // reference, not by content.
        val before = data.value
        val fresh = vm.api.queues()
        // A save reply that landed while this poll was in flight is newer, so it is kept.
        if (data.value === before) data.value = fresh
        // Cleared on any successful reply, even when the reply itself was dropped in favour of a
        // save result.
        error.value = null
    } catch (e: CancellationException) {
        // Rethrown so cancellation ends the polling loop instead of showing as a failure.
        throw e
    } catch (e: Exception) {
        // The overview is left untouched, so the screen keeps its last state; only the banner text
        // changes, and the next loop pass retries.
        error.value = if (data.value == null) "Queues unavailable \u2014 retrying" else "Not updated \u2014 retrying"
    }
}

/**
 * Sets [pool]'s round to [minutes]. The reply is a full overview and replaces the polled data at
 * once; a hint says how it went for 2.5 s, and the card leaves its saving state either way.
 */
private fun queuesScreenSave(
    scope: CoroutineScope,
    saving: MutableState<String?>,
    vm: SessionsViewModel,
    data: MutableState<QueuesOverview?>,
    hint: MutableState<String?>,
    pool: QueuePool,
    minutes: Int,
) {
    // Set before launching, so the card shows SAVING and disables its round toggle as soon as the
    // pick is handled; only one pool name is held at a time.
    saving.value = pool.pool
    scope.launch {
        val msg = try {
            // The reply replaces the overview wholesale, without the reference check the poll
            // uses; for pool "alpha" and 10 minutes the hint reads "alpha round → 10m".
            data.value = vm.api.setRoundMinutes(pool.pool, minutes)
            "${pool.pool} round \u2192 ${minutes}m"
        } catch (e: CancellationException) {
            // Cancellation skips the hint entirely, while the finally block still clears the
            // saving flag.
            throw e
        } catch (e: Exception) {
            "Couldn't set ${pool.pool} round"
        } finally {
            // Runs on success, failure and cancellation, so the card never stays stuck showing
            // SAVING.
            saving.value = null
        }
        hint.value = msg
        // The 2.5 s are counted from when the reply or failure arrives, not from the tap.
        delay(2500)
        // A newer hint shown meanwhile is left in place.
        if (hint.value == msg) hint.value = null
    }
}

/** How many queue columns fit in [widthDp]: as many as at least
 *  [BoardColumnMin] each. 0 when not even one fits. */
fun boardFit(widthDp: Dp): Int =
    (((widthDp - BoardPad * 2) + BoardGap) / (BoardColumnMin + BoardGap)).toInt().coerceAtLeast(0)

/**
 * Column width that fills the board's full width given how many columns are shown
 * ([shownCount]), limited to [fitCount] columns. Capped at [BoardColumnMax].
 */
fun boardColumnWidth(widthDp: Dp, shownCount: Int, fitCount: Int): Dp {
    // Clamps the divisor to 1..fitCount so neither zero shown nor zero fitting columns divides by
    // zero. On 1000dp with 5 shown and 3 fitting, denom is 3 and each column is (1000 − 32 − 24) /
    // 3 ≈ 314.7dp, so the rest scroll; with 2 shown it is (1000 − 32 − 12) / 2 = 478dp.
    val denom = shownCount.coerceIn(1, fitCount.coerceAtLeast(1))
    val fit = (widthDp - BoardPad * 2 - BoardGap * (denom - 1)) / denom
    // A single column on 1000dp would get 968dp, so it is capped to 560dp here.
    return fit.coerceAtMost(BoardColumnMax)
}

/**
 * Draws whatever it is given: a null overview with no error shows the loading line, and a null
 * overview with an error shows only the banner above an empty body.
 */
@Composable
fun QueuesContent(
    data: QueuesOverview?,
    error: String?,
    hint: String?,
    saving: String?,
    wide: Boolean,
    onClose: () -> Unit,
    onSetRound: (QueuePool, Int) -> Unit,
) {
    // The pool whose round picker is open; only one is open at a time.
    val editing = remember { mutableStateOf<String?>(null) }
    // Open state per task id and per "deferred-<pool>" section; kept here, above the layout
    // switch, so it survives a change between board and list.
    val expanded = remember { mutableStateMapOf<String, Boolean>() }

    // Relative times are measured against the overview's own timestamp when parse gives an
    // instant, otherwise against the device clock; with a parsed server time, ages and countdowns
    // advance only when a new overview arrives.
    val now = QueueRules.parse(data?.now) ?: Instant.now()
    // With no overview these are empty lists, so the layouts below draw nothing instead of
    // checking for null.
    val pools = data?.pools.orEmpty()
    val tasks = data?.tasks.orEmpty()

    Column(Modifier.fillMaxSize().background(Seq1.stone900)) {
        // --- top bar ---
        Row(
            Modifier
                .statusBarsPadding()
                .fillMaxWidth()
                .padding(start = 12.dp, end = 16.dp, top = 12.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The inner 8dp padding, applied after clickable, draws a 16dp glyph inside a 32dp
            // touch target.
            Icon(Ic.left, "Close queues",
                Modifier.size(32.dp).clickable(onClick = onClose).padding(8.dp),
                tint = Seq1.display(0.4f))
            Icon(Ic.queues, null, Modifier.size(16.dp), tint = Seq1.teal)
            Spacer(Modifier.width(8.dp))
            Text("QUEUES", color = Seq1.display(0.7f),
                style = mono(12, tracking = Track.widest))
            if (data != null) {
                Spacer(Modifier.width(8.dp))
                // Totals come from the pool summaries, not from counting the task list.
                val ready = pools.sumOf { it.ready }
                val parked = pools.sumOf { it.parked }
                Text("$ready ready · $parked parked", color = Seq1.display(0.35f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = mono(11).copy(fontStyle = FontStyle.Italic))
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Seq1.display(0.10f)))

        // --- error banner ---
        AnimatedVisibility(error != null, enter = fadeIn(), exit = fadeOut()) {
            errorBanner(error)
        }

        // Shown only before the first overview and while no error is set; a failed first poll
        // shows the banner in its place.
        if (data == null && error == null) {
            Text("Loading queues…", modifier = Modifier.fillMaxWidth().padding(top = 32.dp),
                color = Seq1.display(0.4f), style = mono(12), textAlign = TextAlign.Center)
        }

            // Always composed, even while loading, and takes the height left under the top bar;
            // its maxWidth drives boardFit below.
            BoxWithConstraints(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.TopCenter,
            ) {
                QueuesBoxContent(
                    wide = wide,
                    data = data,
                    pools = pools,
                    tasks = tasks,
                    now = now,
                    expanded = expanded,
                    saving = saving,
                    onSetRound = onSetRound,
                    editing = editing,
                )
            }

        // Placed after the weighted body, so while visible it takes its height from the body
        // instead of covering it.
        AnimatedVisibility(hint != null, enter = fadeIn(), exit = fadeOut()) {
            hintBanner(hint)
        }
    }
}

/** The refresh-failure line under the top bar; empty text while it fades out. */
@Composable
private fun errorBanner(error: String?) {
    Text(
        error ?: "",
        modifier = Modifier
            .fillMaxWidth()
            .background(Seq1.amber400.copy(alpha = 0.08f))
            .padding(vertical = 6.dp),
        color = Seq1.amber300,
        textAlign = TextAlign.Center,
        style = mono(11),
    )
}

/** The last round change's feedback, pinned to the bottom; empty text while it fades out. */
@Composable
private fun hintBanner(hint: String?) {
    Text(
        hint ?: "",
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        color = Seq1.hotText,
        textAlign = TextAlign.Center,
        style = mono(11),
    )
}

/**
 * Picks the layout from the available width: the board needs a wide layout, a loaded overview and
 * room for two columns. For example, 700dp fits (700 − 32 + 12) / 312 ≈ 2.18, so 2 columns, while
 * 600dp gives 1 and falls back to the list.
 */
@Composable
private fun BoxWithConstraintsScope.QueuesBoxContent(
    wide: Boolean,
    data: QueuesOverview?,
    pools: List<QueuePool>,
    tasks: List<QueueTask>,
    now: Instant,
    expanded: SnapshotStateMap<String, Boolean>,
    saving: String?,
    onSetRound: (QueuePool, Int) -> Unit,
    editing: MutableState<String?>,
) {
    val fit = boardFit(maxWidth)
    when {
        // The board hands each card a modifier for its slot, and QueuesContentCard forwards it to
        // PoolCard; the list passes none, so cards fill the list width.
        wide && data != null && fit >= 2 -> QueuesBoard(pools, tasks, now,
            fit, maxWidth, expanded) { p, m ->
            QueuesContentCard(now, saving, onSetRound, editing, p, m)
        }
        else -> {
            // Wide layouts cap the column at 760dp.
            val on = if (wide) Modifier.widthIn(max = 760.dp) else Modifier
            // Narrow layouts fill the width; wide ones that fall back here are centred by the
            // TopCenter alignment of the enclosing box.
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

/**
 * Group header over a pool's tasks in the list layout; the board heads each column with the pool
 * card instead.
 */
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
    now: Instant,
    expanded: SnapshotStateMap<String, Boolean>,
    saving: String?,
    onSetRound: (QueuePool, Int) -> Unit,
    editing: MutableState<String?>,
) {
    // Item keys carry kind prefixes so pool, header and orphan-task entries stay distinct, since
    // LazyColumn rejects duplicate keys.
    items(pools, key = { "pool-${it.pool}" }) { p ->
        QueuesContentCard(now, saving, onSetRound, editing, p)
    }
    // The summary is left out until an overview has loaded, even though pendingSummary would read
    // NOTHING PENDING for the empty list.
    if (data != null) {
        item(key = "pending-head") {
            Text(
                pendingSummary(tasks, now),
                color = Seq1.display(0.45f),
                style = mono(10, tracking = Track.widest),
                modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
            )
        }
    }

    // Groups follow the server's pool order and are skipped for pools with no tasks, so no empty
    // header is drawn.
    for (p in pools) {
        val all = tasks.filter { it.pool == p.pool }
        if (all.isNotEmpty()) {
            item(key = "group-${p.pool}") { PoolLabel(p) }
            poolTasks(p.pool, all, now, expanded)
        }
    }

    // An empty pool list makes every task an orphan, because none is true for an empty list.
    val orphans = tasks.filter { t -> pools.none { it.pool == t.pool } }
    if (orphans.isNotEmpty()) {
        item(key = "group-orphans") { OrphansHeader() }
        // Orphans get no deferred section: each is a plain row in QueueRules.sorted order,
        // deferred or not.
        items(QueueRules.sorted(orphans), key = { "task-${it.id}" }) { t ->
            TaskRow(t, now, expanded[t.id] == true, onToggle = { expanded[t.id] = expanded[t.id] != true })
        }
    }
}

/**
 * Lays out the board top to bottom: summary line, a horizontally scrolling row of idle pool cards,
 * then the busy columns filling the remaining height. f is the full width available to the board,
 * and fit is the column count boardFit allows for it.
 */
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
    // Idle pools keep the server's order as well.
    val idle = pools - busy.toSet()
    val orphans = tasks.filter { t -> pools.none { it.pool == t.pool } }
    // One column per busy pool plus one shared column when any task is unrouted; three busy pools
    // and one orphan make 4.
    val columns = busy.size + if (orphans.isEmpty()) 0 else 1
    // All busy columns share this width; when columns exceeds fit, each still gets the fit-count
    // width and the row scrolls.
    val width = boardColumnWidth(f, columns, fit)
    Column(Modifier.fillMaxSize().padding(top = 12.dp)) {
        Text(pendingSummary(tasks, now), Modifier.fillMaxWidth().padding(horizontal = BoardPad), color = Seq1.display(.45f),
            textAlign = TextAlign.Center, style = mono(10, tracking = Track.widest))
        if (idle.isNotEmpty())
            Column(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // With no tasks the summary above already reads NOTHING PENDING, so the label
                // would only repeat it.
                if (tasks.isNotEmpty()) {
                    Text("NOTHING PENDING", color = Seq1.display(.35f), style = mono(9, tracking = Track.x2))
                    Spacer(Modifier.height(6.dp))
                }
                // idle cards are capped just above the column floor rather than stretching across the screen
                val idleWidth = minOf(boardColumnWidth(f, idle.size, fit), BoardColumnMin + 60.dp)
                // On 1000dp with two idle pools, boardColumnWidth gives 478dp and the cap gives
                // 360dp, so each idle card is 360dp wide.
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = BoardPad),
                    horizontalArrangement = Arrangement.spacedBy(BoardGap), verticalAlignment = Alignment.Top) {
                    idle.forEach { card(it, Modifier.width(idleWidth)) }
                }
            }
        // Only drawn when some task exists; TopCenter centres a row narrower than the screen, such
        // as a single 560dp column.
        if (columns > 0) Box(Modifier.padding(top = 12.dp).weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            // fillMaxHeight gives the row, and so each column's inner LazyColumn, a bounded height
            // inside the horizontal scroll.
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
        // Worked case: two ready tasks, one not ready and deferred, and one neither ready nor
        // deferred give "PENDING · 2 ready · 1 need a session · 1 deferred".
        append("PENDING").append(" · ").append(tasks.count { it.ready }).append(" ready")
        // Each count runs its own filter over the whole list; only this middle one excludes both
        // ready and deferred tasks.
        append(" · ").append(tasks.count { !it.ready && !QueueRules.isDeferred(it, now) }).append(" need a session")
        append(" · ").append(tasks.count { QueueRules.isDeferred(it, now) }).append(" deferred")
    }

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
    // The header sits outside the lazy list, so it stays in place while the column's tasks scroll
    // beneath it.
    Column(Modifier.width(width).fillMaxHeight()) {
        header()
        // weight(1f) gives the list whatever height the header leaves.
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
    // Sorting happens before the split and partition keeps order, so visible tasks stay in queue
    // order; the deferred ones are re-sorted below.
    val sorted = QueueRules.sorted(tasks)
    // partition puts tasks matching the predicate first, so later holds the deferred tasks and
    // mine the rest.
    val (later, mine) = sorted.partition { QueueRules.isDeferred(it, now) }
    // Keys here are the raw task ids; the other entries sharing these lists use prefixed keys.
    items(mine, key = { it.id }) { t ->
        TaskRow(
            t,
            now,
            expanded[t.id] == true,
            onToggle = remember(expanded, t) { { expanded[t.id] = expanded[t.id] != true } },
        )
    }
    if (later.isNotEmpty()) {
        // Doubles as the item key and the expanded-map key, so each pool's section keeps its own
        // open state.
        val laterKey = "deferred-$pool"
        // Read while the item list is built, so toggling the map entry rebuilds the list and adds
        // or drops the deferred rows.
        val laterOpen = expanded[laterKey] == true
        item(key = laterKey) {
            // The click writes the negation of the value read when the list was built, which each
            // rebuild keeps current.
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
                    color = Seq1.textMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        if (laterOpen) {
            // deferred_until is compared as text, with a missing value counted as empty text, so
            // those tasks sort first.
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
    // A non-null stall reason turns the border, background and lamp amber and adds the STALLED
    // line below.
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
            // Stalled outranks running: a stalled pool with running tasks still shows the amber
            // lamp.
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
            // While saving, the toggle ignores taps and reads SAVING, so the picker can't be
            // reopened until the reply lands.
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
                append("next ").append(next?.let { QueueRules.inFor(now, it) } ?: "—")
                append(" · ready ").append(p.ready)
                append(" · parked ").append(p.parked)
                // Running is shown against burst_slots, e.g. "running 1/2".
                append(" · running ").append(p.running).append('/').append(p.burst_slots)
                val oldest = QueueRules.parse(p.oldest_ready_at)
                // The oldest age appears only when ready tasks exist and oldest_ready_at parses.
                if (oldest != null && p.ready > 0) append(" · oldest ").append(QueueRules.ago(oldest, now))
            },
            style = mono(11),
            color = Seq1.display(0.5f)
        )
        if (stall != null) Text("STALLED · $stall", style = mono(10, tracking = Track.widest), color = Seq1.amber300)

        if (editing) {
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Every preset becomes a chip, and the one equal to the current round is filled
                // teal; tapping any chip, the filled one included, calls onPick.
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

// One queue task as a bordered, clickable row: priority, title, a metadata line and,
// when open, the deferral reason, description and short id.
@Composable
private fun TaskRow(t: QueueTask, now: Instant, open: Boolean, onToggle: () -> Unit) {
    // A null park reason prints "ready" in teal on the metadata line; otherwise the reason is
    // printed, dimmed.
    val park = QueueRules.parkReason(t, now)
    val created = QueueRules.parse(t.created_at)
    Column(
        Modifier.fillMaxWidth()
            .border(1.dp, Seq1.display(if (open) 0.20f else 0.08f), r4)
            .clickable(onClick = onToggle).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row {
            // Colour matches on the upper-cased priority, so "critical" and "Critical" are both
            // red; a blank priority prints "—".
            Text(
                t.priority.uppercase().ifBlank { "—" },
                style = mono(9, tracking = Track.widest), color = when (t.priority.uppercase()) {
                    "CRITICAL" -> Seq1.red400; "HIGH" -> Seq1.amber300; else -> Seq1.display(0.40f)
                }, modifier = Modifier.width(64.dp).padding(top = 2.dp),
            )
            // Not-ready tasks are dimmed, and collapsed rows clip the title to two lines.
            Text(t.title, style = mono(12), color = Seq1.display(if (t.ready) 0.85f else 0.50f),
                modifier = Modifier.weight(1f), maxLines = if (open) Int.MAX_VALUE else 2,
                overflow = TextOverflow.Ellipsis)
        }
        Text(buildString {
            // The age is left out when created_at doesn't parse.
            append(t.system); if (created != null) append(" · ${QueueRules.ago(created, now)}")
            append(" · ${park ?: "ready"}")
        }, style = mono(10), color = if (park == null) Seq1.teal(0.7f) else Seq1.display(0.35f),
            modifier = Modifier.padding(start = 64.dp))
        if (open) {
            // The reason line appears only when deferred_reason has non-blank text.
            if (!t.deferred_reason.isNullOrBlank())
                Text("deferred: ${t.deferred_reason}", style = mono(10).copy(fontStyle = FontStyle.Italic),
                    color = Seq1.display(0.45f), modifier = Modifier.padding(start = 64.dp, top = 4.dp))
            Text(t.description.ifBlank { "No description." }, style = mono(11), color = Seq1.display(0.60f),
                modifier = Modifier.padding(start = 64.dp, top = 4.dp))
            // take(8) returns the whole id when it is shorter than eight characters.
            Text(t.id.take(8), style = mono(9, tracking = Track.wide), color = Seq1.display(0.30f),
                modifier = Modifier.padding(start = 64.dp, top = 2.dp))
        }
    }
}

/** A pool's card; its round picker opens through [editing], one pool at a time. */
@Composable
private fun QueuesContentCard(
    now: Instant,
    saving: String?,
    onSetRound: (QueuePool, Int) -> Unit,
    editing: MutableState<String?>,
    p: QueuePool,
    modifier: Modifier = Modifier,
) {
    // Both flags compare against this pool's name, so only the matching card shows as open or
    // saving. Tapping the open card's toggle closes it, and tapping another card's moves the
    // single open picker there.
    PoolCard(
        p,
        now,
        modifier,
        editing = editing.value == p.pool,
        saving = saving == p.pool,
        onToggleEdit = { editing.value = if (editing.value == p.pool) null else p.pool },
        onPick = { minutes ->
            editing.value = null
            // Picking the current round only closes the picker.
            if (minutes != p.round_minutes) onSetRound(p, minutes)
        },
    )
}

/** Heads the list's tasks whose pool matches no listed pool. */
@Composable
private fun OrphansHeader() {
    // Used only by the list layout; the board heads its unrouted column with UnroutedCard.
    Text("NO POOL", modifier = Modifier.padding(top = 8.dp), color = Seq1.amber300, style = mono(9, tracking = Track.x2))
}

/**
 * Heads the board's column of tasks whose pool matches no listed pool. The border comes before
 * the padding, so the gap sits inside the amber outline.
 */
@Composable
private fun UnroutedCard() {
    Text(
        "NO POOL",
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Seq1.amber400.copy(0.6f), r4)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = Seq1.amber300,
        style = mono(12, tracking = Track.widest),
    )
}

/** A busy pool's board column: its tasks, deferred ones in their collapsible section. */
private fun LazyListScope.boardColumnEntries(
    p: QueuePool,
    tasks: List<QueueTask>,
    now: Instant,
    expanded: SnapshotStateMap<String, Boolean>,
) = poolTasks(p.pool, tasks.filter { it.pool == p.pool }, now, expanded)

/** The unrouted column: tasks whose pool matches no listed pool, in queue order. */
private fun LazyListScope.controlRoomEntries(
    orphans: List<QueueTask>,
    now: Instant,
    expanded: SnapshotStateMap<String, Boolean>,
) {
    // Same "task-" keys and toggle as the list's orphan rows, but inside the board's own
    // LazyColumn; unlike poolTasks, no deferred section is split out.
    items(QueueRules.sorted(orphans), key = { "task-${it.id}" }) { t ->
        TaskRow(t, now, expanded[t.id] == true, onToggle = { expanded[t.id] = expanded[t.id] != true })
    }
}
