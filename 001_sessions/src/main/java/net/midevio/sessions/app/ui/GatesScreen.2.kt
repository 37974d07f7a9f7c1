/*
 * Shows the gates list and a single gate's detail from one shared openId state: the header's back
 * icon, the detail's onDone and each row tap all write that same state. Gate list and error text
 * come from GatesStore flows, and the clock comes from the view model, all collected with
 * lifecycle awareness. The store is asked to refresh once on first composition. A null gate list
 * means nothing has loaded yet, which decides between the loading, empty and list branches below.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.Gate

/**
 * The Gates screen: the list of open gates, with a detail view for the
 * one that is open.
 *
 * Gates come from GatesStore, refreshed once when the screen appears; an
 * error line shows above the content while the store reports an error.
 */
@Composable
fun GatesScreen(
    vm: SessionsViewModel,
    wide: Boolean,
    focus: String?,
    onOpenSession: (sessionId: String) -> Unit = {},
    onClose: () -> Unit,
) {
    // Null means no load has finished yet, while an empty list means a load finished with nothing
    // waiting; the header and body treat these two cases differently.
    val gates by GatesStore.gates.collectAsStateWithLifecycle()
    val error by GatesStore.error.collectAsStateWithLifecycle()
    // One clock reading is handed to GateDetail and to every GateRow, so they all see the same
    // time.
    val now by vm.clock.collectAsStateWithLifecycle()

    // Which gate's detail is showing, by id so it survives a refresh.
    // Starts on the focused gate if one is given; dismissing the detail
    // returns to the full list.
    val openId = remember(focus) { mutableStateOf(focus) }

    LaunchedEffect(Unit) { GatesStore.refresh(vm.api) }

    val list = gates ?: emptyList()
    // If openId holds an id that no longer matches any gate, for example after a refresh drops it,
    // open is null and the list shows again, though openId still holds the old id.
    val open = openId.value?.let { id -> list.firstOrNull { g -> g.id == id } }

    Column(Modifier.fillMaxSize().background(Seq1.stone900)) {
        // ── Header ─────────────────────────────────────────────────────
        Row(
            Modifier
                .statusBarsPadding()
                .fillMaxWidth()
                .padding(start = 12.dp, end = 16.dp, top = 12.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One icon does two jobs: with a detail open, a tap clears openId to go back to the
            // list; otherwise it calls onClose. The content description follows the same test.
            Icon(
                Ic.Left, if (open != null) "Back to gates" else "Close gates",
                Modifier.size(32.dp).clickable { if (open != null) openId.value = null else onClose() }.padding(8.dp),
                tint = Seq1.display(0.4f),
            )
            Icon(Ic.Gates, null, Modifier.size(16.dp), tint = Seq1.amber400)
            Spacer(Modifier.width(8.dp))
            Text("GATES", style = mono(12, track = Track.widest), color = Seq1.display(0.7f))
            // The count appears only after a load has produced a list, so while loading, or after
            // a failed first fetch, the header shows no count.
            if (gates != null) {
                Spacer(Modifier.width(8.dp))
                Text(
                    if (list.isEmpty()) "nothing waiting" else "${list.size} waiting",
                    style = mono(11),
                    color = Seq1.display(0.35f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Seq1.display(0.1f)))

        // The fallback to an empty string keeps Text fed during the fade-out, when error has
        // already turned null.
        AnimatedVisibility(error != null, enter = fadeIn(), exit = fadeOut()) {
            Text(
                error ?: "",
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                color = Seq1.amber400,
                style = mono(11),
            )
        }

        Box(
            Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Wide layouts cap the content width.
            val contentPad = Modifier.let { if (wide) it.widthIn(max = 760.dp) else it }.fillMaxSize()
            // Order decides the view: an open detail always wins; loading shows only while there
            // is no error, so a failed first load (gates null, error set) falls to the else branch
            // and shows an empty LazyColumn under the error line.
            when {
                open != null -> GateDetail(vm, open, now, contentPad, onDone = { openId.value = null }, onOpenSession = onOpenSession)
                gates == null && error == null -> Text(
                    "Loading gates…", Modifier.fillMaxWidth().padding(top = 32.dp),
                    color = Seq1.display(0.4f), textAlign = TextAlign.Center, style = mono(12),
                )
                gates != null && list.isEmpty() -> Text(
                    "No gates waiting on you.", Modifier.fillMaxWidth().padding(top = 32.dp),
                    color = Seq1.display(0.4f), textAlign = TextAlign.Center, style = mono(12),
                )
                else -> LazyColumn(
                    contentPad,
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 120.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    gateRows(list, openId, now)
                }
            }
        }
    }
}

/**
 * Rows are keyed by gate id, so each row's state stays with its gate across refreshes that reorder
 * the list; LazyColumn rejects duplicate keys, so ids must be unique. Tapping a row stores its id
 * in openId, which makes the screen switch to GateDetail on the next composition.
 */
private fun LazyListScope.gateRows(list: List<Gate>, openId: MutableState<String?>, now: Long) {
    items(list, key = { g -> g.id }) { g ->
        GateRow(g, now, onClick = { openId.value = g.id })
    }
}
