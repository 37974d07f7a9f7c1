/*
 * Renders a gate's talk-it-through control, a clickable row that asks SessionsViewModel to open a
 * session for the gate. A tap sets a local opening flag and launches vm.talkGateThrough in a
 * composition-scoped coroutine. On Ok it passes the new session's id to onOpenSession. On Err it
 * stores the message so it shows under the row.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.Gate
import net.midevio.sessions.core.SeqResult

@Suppress("ktlint:standard:property-naming")
private val RowShape = RoundedCornerShape(4.dp)

// ─── Talk-it-through ──────────────────────────────────────────────────────────

/** Bordered row that opens a session for the gate, with an error line below when opening fails. */
@Composable
private fun TalkItThrough(
    vm: SessionsViewModel,
    g: Gate,
    onOpenSession: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // Keyed by g.id, so the opening flag and error reset when the row is shown for a different
    // gate.
    var opening by remember(g.id) { mutableStateOf(false) }
    var error by remember(g.id) { mutableStateOf<String?>(null) }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, Seq1.teal.copy(alpha = 0.5f), RowShape)
                    .clickable(
                        enabled = !opening,
                        onClickLabel = "Talk this gate through in a session",
                        role = Role.Button,
                    ) {
                        // Setting opening first disables the clickable, so a second tap cannot
                        // start another talkGateThrough call while one is pending. Clearing the
                        // error hides an earlier failure during the retry.
                        opening = true
                        error = null
                        // The scope belongs to this composition, so leaving the screen cancels the
                        // pending call.
                        scope.launch {
                            when (val r = vm.talkGateThrough(g.id)) {
                                is SeqResult.Ok -> {
                                    // Opening is cleared on both branches, which enables the row
                                    // again whatever the outcome.
                                    opening = false
                                    onOpenSession(r.value.id)
                                }
                                is SeqResult.Err -> {
                                    opening = false
                                    error = r.message
                                }
                            }
                        }
                    }.heightIn(min = 40.dp)
                    .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label switches with opening, so the row shows that a request is in flight.
            Text(
                text = GateRules.talkLabel(g, opening),
                color = Seq1.teal,
                style = mono(size = 10, weight = FontWeight.Bold, tracking = Track.widest),
            )
        }
        // The error line appears only after a failed attempt and goes away on the next tap.
        error?.let {
            Text(text = it, color = Seq1.red300, style = mono(size = 10))
        }
    }
}
