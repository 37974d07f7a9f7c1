package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import net.midevio.kit.ui.Jet
import net.midevio.kit.ui.Lamp
import net.midevio.kit.ui.pulseAlpha
import net.midevio.kit.ui.warmBreathe
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.DictatePhase
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.StateFrame

@Composable
private fun NewBadge(isNew: Boolean) {
    // Appearing uses the default fade, while disappearing fades out over 300 ms.
    AnimatedVisibility(isNew, enter = fadeIn(), exit = fadeOut(tween(300))) {
        Column {
            Spacer(Modifier.width(5.dp))
            val c = Seq1.teal400
            Box(
                Modifier.background(c.copy(alpha = 0.1f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 5.dp, vertical = 2.dp)
            ) {
                Text("new", color = c, fontFamily = Jet, fontSize = 8.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

@Composable
private fun StatusLamp(
    vm: SessionsViewModel,
    s: SessionEntry, frame: StateFrame, connected: Boolean, forcedIdle: Boolean,
    dictation: Pair<String, DictatePhase>?,
) {
    // Don't flash "not connected" on transient disconnects: it shows only
    // after a sustained (~1.5 s) disconnect.
    var showDisconnected by remember { mutableStateOf(false) }
    // Keyed on connected, so reconnecting within 1.5 s cancels the pending delay and the flag
    // never turns true; a brief drop shows nothing.
    LaunchedEffect(connected) {
        if (connected) showDisconnected = false else { delay(1500); showDisconnected = true }
    }
    // Dictation for this session takes over the lamp.
    val dp = dictation?.takeIf { it.first == s.name }?.second
    // Branches are checked in order and the first match wins: dictation phases outrank the
    // disconnect warning, which outranks working, blocked and idle.
    when {
        dp == DictatePhase.RECORDING -> Lamp(Seq1.amber400, warmBreathe(), label = "recording")
        dp == DictatePhase.BUSY -> Lamp(Seq1.green400, pulseAlpha(500), label = "sending dictation")
        dp == DictatePhase.ERROR -> Lamp(Seq1.red400, pulseAlpha(400), spike = true, label = "dictation failed")
        showDisconnected -> Lamp(Seq1.amber400, pulseAlpha(), spike = true, rays = true, label = "not connected")
        // Tapping the working lamp forces the session idle; once forcedIdle is set, this branch is
        // skipped and the lamp falls through to blocked or idle.
        frame.isWorking(s.name) && !forcedIdle -> Box(Modifier.size(6.dp).clickable(onClickLabel = "Force idle") { vm.forceIdle(s.name) }) {
            Lamp(Seq1.teal, pulseAlpha(), label = "working")
        }
        frame.isBlocked(s.name) -> Lamp(Seq1.amber400, rays = true, label = "waiting for you")
        else -> Lamp(Seq1.teal, filled = true, label = "idle")
    }
}
