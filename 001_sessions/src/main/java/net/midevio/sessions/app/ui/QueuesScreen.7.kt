/*
 * Shows the queue pools as a list of cards and refreshes them from the view model's API every
 * eight seconds. QueuesScreen owns the fetched overview, the error and hint messages, the pool
 * being saved and the refresh timestamp. It passes these down to QueuesContent, which only keeps
 * track of which pool's picker is open. A round is picked in a PoolCard, goes back up through
 * onSetRound, and is sent with setRound. The overview that setRound returns replaces the current
 * one.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.midevio.kit.ui.FrostedCard
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.QueuePool
import net.midevio.sessions.core.QueuesOverview

/**
 * Queues surface: one card per resolver pool, each with a round picker, plus a banner that
 * surfaces refresh failures while the screen keeps retrying.
 */
@Composable
fun QueuesScreen(vm: SessionsViewModel, wide: Boolean, onClose: () -> Unit) {
    var data by remember { mutableStateOf<QueuesOverview?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var hint by remember { mutableStateOf<String?>(null) } // transient action feedback
    var saving by remember { mutableStateOf<String?>(null) } // pool whose round change is in flight
    // Set at the start of each polling pass before the fetch. It is therefore non-null by the time
    // any overview, and with it any pool card, exists.
    var now by remember { mutableStateOf<Instant?>(null) }
    val scope = rememberCoroutineScope()

    // Shows a hint for 2.5s; a newer hint shown meanwhile is left in place.
    fun flash(msg: String) {
        hint = msg
        scope.launch {
            delay(2500)
            // The check compares by text. If the same message is flashed twice within 2.5s, the
            // first timer clears the second one early.
            if (hint == msg) hint = null
        }
    }

    // runCatching also catches coroutine cancellation. The first onFailure rethrows it so that
    // leaving the screen stops the loop and is not reported as an error.
    suspend fun refresh() {
        runCatching { vm.api.queues() }
            .onFailure { if (it is CancellationException) throw it }
            .onSuccess {
                data = it
                error = null
            }
            .onFailure {
                // Any overview already shown is kept, so the wording only says whether there is
                // stale data on screen or none at all.
                error = if (data == null) "Queues unavailable \u2014 retrying" else "Not updated \u2014 retrying"
            }
    }

    // Keyed on Unit, so it starts once when the screen enters composition and is cancelled when it
    // leaves. Each wait begins after the fetch finishes, so passes are 8s plus request time apart.
    LaunchedEffect(Unit) {
        while (true) {
            now = Instant.now()
            refresh()
            delay(8000)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Seq1.surfacePrimary)
            .then(if (wide) Modifier.safeDrawingPadding() else Modifier.statusBarsPadding()),
    ) {
        // Wide embeds in the Account column and keeps its close ✕; on the phone the back
        // chevron returns instead.
        SubScreenTitle("Queues", onClose = if (wide) onClose else null)

        QueuesContent(
            data = data,
            error = error,
            hint = hint,
            now = now,
            saving = saving,
            onSetRound = { p, minutes ->
                saving = p.pool
                scope.launch {
                    // On success the server's full overview replaces the displayed data, which
                    // includes the new round.
                    runCatching { vm.api.setRound(p.pool, minutes) }
                        .onSuccess {
                            data = it
                            flash("${p.pool} round → ${minutes}m")
                        }
                        .onFailure { flash("Couldn't set ${p.pool} round") }
                    // Runs after either outcome, so that pool's saving flag always clears once the
                    // call returns.
                    saving = null
                }
            },
            modifier = Modifier.fillMaxWidth().weight(1f),
        )
    }
}

@Composable
private fun QueuesContent(
    data: QueuesOverview?,
    error: String?,
    hint: String?,
    now: Instant?,
    saving: String?,
    onSetRound: (QueuePool, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A single pool name, so at most one picker is open at a time. Opening another pool's picker
    // closes the previous one.
    var editing by remember { mutableStateOf<String?>(null) } // pool whose round picker is open

    @Composable
    fun Card(p: QueuePool, modifier: Modifier = Modifier) {
        // now!! relies on now being assigned before the first overview arrives. Cards are only
        // built once data is non-null.
        PoolCard(
            p,
            now!!,
            modifier,
            editing = editing == p.pool,
            saving = saving == p.pool,
            onToggleEdit = { editing = if (editing == p.pool) null else p.pool },
            onPick = { minutes ->
                editing = null
                // Picking the current round only closes the picker.
                if (minutes != p.round_minutes) onSetRound(p, minutes)
            },
        )
    }

    Column(modifier) {
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp),
        ) {
            // Null data means no fetch has succeeded yet. An empty pool list is a successful
            // answer with nothing in it. The advisory footer below is shown in every case.
            if (data == null) {
                item { EmptyState("Loading queues…") }
            } else if (data.pools.isEmpty()) {
                item { EmptyState("No worker pools discovered.\nWatcher may still be cold.") }
            } else {
                item {
                    Text(
                        "${data.pools.size} pools · 24h window, cohort runs ≥5m",
                        style = mono(11).copy(color = Seq1.textTertiary),
                    )
                }
                // Keyed by pool name so each card's list state follows its pool across refreshes.
                // LazyColumn requires these names to be unique within one overview.
                items(data.pools, key = { it.pool }) { p ->
                    Card(p)
                }
            }
            item {
                FrostedCard {
                    Text(
                        "[at] next-session watcher · advisory. The watcher recommends; a human launches its steps. It never spawns sessions",
                        style = mono(10).copy(color = Seq1.textTertiary),
                    )
                }
            }
        }

        // Refresh failures stay visible below the list until the next successful refresh.
        AnimatedVisibility(visible = error != null) {
            // The fallback empty string keeps the text present while the exit animation plays
            // after error becomes null.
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
        // Unlike the error banner, the hint appears and disappears without animation whenever
        // flash sets or clears it.
        if (!hint.isNullOrEmpty()) {
            Text(
                hint,
                modifier = Modifier.fillMaxWidth().padding(14.dp),
                color = Seq1.hotText,
                textAlign = TextAlign.Center,
                style = mono(11),
            )
        }
    }
}
