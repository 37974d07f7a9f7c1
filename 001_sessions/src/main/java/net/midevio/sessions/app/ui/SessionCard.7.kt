package net.midevio.sessions.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.DictatePhase
import net.midevio.sessions.app.voice.Recorder
import net.midevio.sessions.core.SessionEntry

// Chat cell driven by a raw gesture loop on the session, keyed by its name.
@Composable
private fun RowScope.ChatHoldCell(vm: SessionsViewModel, s: SessionEntry) {
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .pointerInput(s.name, remember(vm, s) {
                PointerInputEventHandler {
                    awaitEachGesture {
                        awaitFirstDown()
                        // A null result means the gesture was cancelled, not released, so chat
                        // opens only on a completed tap and never after a drag off the cell.
                        if (waitForUpOrCancellation() != null) vm.openChat(s)
                    }
                }
            })
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Ic.chat, "Open chat", Modifier.size(16.dp), tint = Seq1.teal(0.6f))
        Text("CHAT", color = Seq1.teal(0.6f), style = mono(9, tracking = Track.widest))
    }
}

@Composable
private fun RowScope.DictateCell(
    s: SessionEntry,
    dictation: Pair<String, DictatePhase>?,
    onDictate: (String) -> Unit,
) {
    // Dictation is held by at most one session, by name; a null pair means none is armed, so mine
    // is false.
    val mine = dictation?.first == s.name
    val phase = if (mine) dictation?.second else null
    val otherArmed = dictation != null && !mine
    val level = Recorder.level.collectAsLevel()
    // When otherArmed is true, phase is null, so the first branch never hides a recording or error
    // state.
    val colour = when {
        otherArmed -> Seq1.display(0.20f)
        phase == DictatePhase.RECORDING -> Seq1.red400.copy(alpha = 0.9f)
        phase == DictatePhase.ERROR -> Seq1.red400.copy(alpha = 0.7f)
        else -> Seq1.teal(0.6f)
    }
    val background = if (phase == DictatePhase.RECORDING) Seq1.red500.copy(alpha = 0.05f) else Color.Transparent
    val blob: (@Composable () -> Unit)? = when (phase) {
        DictatePhase.RECORDING -> {
            { dictateLevelIndicator(level) }
        }
        DictatePhase.BUSY -> {
            { CircularProgressIndicator(Modifier.size(12.dp), color = Seq1.teal(0.6f), strokeWidth = 1.5.dp) }
        }
        else -> null
    }
    // Recording stays enabled so the same tap can stop it; ERROR is enabled too, allowing a retry.
    val enabled = !otherArmed && phase != DictatePhase.BUSY
    val description = when (phase) {
        DictatePhase.RECORDING -> "Stop recording"
        DictatePhase.BUSY -> "Transcribing"
        else -> if (otherArmed) "Dictate (another session is recording)" else "Tap to dictate"
    }
    // Kept stable per onDictate and session so Cell gets the same click lambda across
    // recompositions.
    val onClick = remember(onDictate, s) {
        { onDictate(s.name) }
    }
    Cell(
        Ic.mic,
        "DICTATE",
        colour,
        background = background,
        overlay = blob,
        enabled = enabled,
        contentDescription = description,
        onClick = onClick,
    )
}
