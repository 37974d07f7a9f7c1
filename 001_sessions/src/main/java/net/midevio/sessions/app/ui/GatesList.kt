/*
 * Builds the gate list UI from Compose state holders: small helpers read or write the current
 * values, and groupItems adds one header row per group, followed by that group's gate rows, to a
 * lazy list. The shared openId state holds the id of the one gate that is open, or null when none
 * is. Tapping a row stores its id there, and closeOpenOrExit clears it before ever calling
 * onClose. errorText shows the current error message in an amber band.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.core.Gate

private fun gatesOf(gates: State<List<Gate>>): List<Gate> = gates.value

private fun errorOf(error: State<String?>): String? = error.value

/**
 * Reading State.value inside a composable registers the read, so callers recompose whenever the
 * clock value changes.
 */
internal fun nowOf(now: State<Long>): Long = now.value

private fun openIdOf(openId: MutableState<String?>): String? = openId.value

/**
 * Only one id is kept, so opening a gate replaces any gate that was open; null means none is open.
 */
internal fun setOpenId(openId: MutableState<String?>, id: String?) { openId.value = id }

// Back closes the open gate first; with none open it leaves the screen.
private fun closeOpenOrExit(open: Gate?, openId: MutableState<String?>, onClose: () -> Unit) {
    if (open != null) setOpenId(openId, null) else onClose()
}

@Composable
private fun AnimatedVisibilityScope.errorText(error: State<String?>) {
    // A null error renders as an empty string, not as a failure.
    Text(
        text = errorOf(error).orEmpty(),
        color = Seq1.amber300,
        textAlign = TextAlign.Center,
        style = mono(11),
        modifier = Modifier
            .fillMaxWidth()
            .background(Seq1.amber400.copy(alpha = 0.08f))
            .padding(vertical = 6.dp)
    )
}

private fun LazyListScope.groupItems(
    gates: List<Gate>,
    openId: MutableState<String?>,
    now: State<Long>,
) {
    // Keys in one lazy list must be unique; header keys carry the "sys-" prefix, so label "core"
    // gives "sys-core".
    GateRules.grouped(gates).forEach { (label, group) ->
        item(key = "sys-$label") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SystemBadge(label = label)
                Spacer(Modifier.width(8.dp))
                // Weight 1f lets the label take the free width and pushes the count to the right
                // edge.
                Text(
                    label.uppercase(),
                    color = Seq1.display(0.70f),
                    style = mono(11, tracking = Track.widest),
                    modifier = Modifier.weight(1f),
                )
                // A group of three gates shows "3".
                Text(
                    group.size.toString(),
                    color = Seq1.display(0.50f),
                    style = mono(11, weight = FontWeight.Bold),
                )
            }
        }
        // Rows are keyed by gate id, and each row reads the current time when it composes.
        items(group, key = { it.id }) { gate ->
            GateRow(gate, nowOf(now), onOpen = { setOpenId(openId, gate.id) })
        }
    }
}
