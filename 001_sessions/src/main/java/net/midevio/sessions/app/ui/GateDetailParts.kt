package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Haptics
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.Gate
import net.midevio.sessions.core.GateContract
import net.midevio.sessions.core.GateFact
import net.midevio.sessions.core.SeqResult

// --- the detail ----------------------------------------------------------

// tapping an option toggles it; for a question (not an action) it also drops
// whatever was typed or staged as an answer of its own
private fun <T> pickOption(
    g: Gate,
    staged: SnapshotStateList<T>,
    picked: MutableState<String?>,
    other: MutableState<String>,
    otherOpen: MutableState<Boolean>,
    option: String,
) {
    Haptics.light()
    picked.value = if (picked.value == option) null else option
    if (!g.isAction) {
        other.value = ""
        staged.clear()
        otherOpen.value = false
    }
}

// typing an answer of its own clears the picked option, unless the gate is an action
private fun typeOther(
    g: Gate,
    other: MutableState<String>,
    picked: MutableState<String?>,
    text: String,
) {
    other.value = text
    // Blank text never clears the pick, so emptying the field keeps the chosen option.
    if (text.isNotBlank() && !g.isAction) picked.value = null
}

@Composable
private fun detailsText(g: Gate) {
    LinkedText(g.details, mono(10).copy(lineHeight = 15.sp), Seq1.display(0.55f))
}

@Composable
private fun factValue(f: GateFact) {
    // monospace, so a fact reads as data
    LinkedText(f.value, mono(11).copy(lineHeight = 16.sp), Seq1.display(0.85f))
}

// MARK: - Talk it through

private fun startTalk(
    scope: CoroutineScope,
    opening: MutableState<Boolean>,
    error: MutableState<String?>,
    vm: SessionsViewModel,
    g: Gate,
    onOpenSession: (String) -> Unit,
) {
    // Set before launching so the busy state shows at once, and the previous error is cleared so a
    // retry doesn't show a stale message.
    opening.value = true
    error.value = null
    scope.launch {
        try {
            // A session opens only if talkGateThrough succeeds; on an exception the screen stays put
            // and shows the message.
            onOpenSession(when (val r = vm.talkGateThrough(g.id)) { is SeqResult.Ok -> r.value.session; is SeqResult.Err -> throw Exception(r.message) })
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            // Runs on success and on failure, so the busy state always ends.
            opening.value = false
        }
    }
}

// MARK: - contract
@Composable
private fun contractPreviewContent(c: GateContract) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Blank To or Subject lines are left out entirely; the body below is always shown.
        if (c.to.isNotBlank()) Text(
            "To: ${c.to}",
            color = Seq1.display(0.75f),
            style = mono(11),
        )
        if (c.subject.isNotBlank()) Text(
            "Subject: ${c.subject}",
            color = Seq1.display(0.85f),
            style = mono(11, FontWeight.SemiBold),
        )
        // The gap stays even when both header lines are omitted.
        Spacer(Modifier.height(4.dp))
        LinkedText(c.body, mono(11).copy(lineHeight = 17.sp), Seq1.display(0.85f))
    }
}
