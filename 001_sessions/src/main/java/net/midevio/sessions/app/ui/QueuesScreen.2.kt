package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.core.QueuePool
import net.midevio.sessions.core.QueueRules
import net.midevio.sessions.core.QueuesOverview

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
    var editing by remember { mutableStateOf<QueuePool?>(null) }
    // A snapshot-state map, so edits made inside the panel trigger recomposition here.
    val expanded = remember { mutableStateMapOf<String, String>() }

    // Prefers the time carried in the overview, so ages are measured against the data's own clock.
    // Falls back to the device clock when there is no data or parse yields null.
    val now = QueueRules.parse(data?.now) ?: Instant.now()
    // orEmpty gives the panel and the totals empty lists while loading or after an error.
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
            // clickable comes before padding, so the whole 32dp box takes taps while the glyph
            // draws at 16dp.
            Icon(Ic.left, "Close queues",
                Modifier.size(32.dp).clickable(onClick = onClose).padding(8.dp),
                tint = Seq1.display(0.4f))
            Icon(Ic.queues, null, Modifier.size(16.dp), tint = Seq1.teal)
            Spacer(Modifier.width(8.dp))
            Text("QUEUES", color = Seq1.display(0.7f),
                style = mono(12, letterSpacing = Track.widest))
            if (data != null) {
                Spacer(Modifier.width(8.dp))
                // Sums across all pools: pools with 2 and 3 ready show "5 ready".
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

        // Shown only while nothing has arrived. Once there is an error, the banner takes its
        // place.
        if (data == null && error == null) {
            Text("Loading queues…", modifier = Modifier.fillMaxWidth().padding(top = 32.dp),
                color = Seq1.display(0.4f), style = mono(12), textAlign = TextAlign.Center)
        }

            // weight(1f) takes the height left between the top bar and the hint banner, which
            // keeps the hint pinned to the bottom. It is composed even with no data, and the panel
            // then gets empty lists.
            BoxWithConstraints(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.TopCenter,
            ) {
                queuesPanel(
                    wide = wide,
                    content = data,
                    pools = pools,
                    tasks = tasks,
                    now = now,
                    expanded = expanded,
                    saving = saving,
                    onSetRound = onSetRound,
                    selected = editing,
                    boxScope = this,
                )
            }

        AnimatedVisibility(hint != null, enter = fadeIn(), exit = fadeOut()) {
            hintBanner(hint)
        }
    }
}
