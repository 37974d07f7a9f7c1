/*
 * Holds two pieces of the sessions UI: one starts voice dictation for a session, and one draws the
 * placeholder pane. startDictation marks the shared VoiceActions.dictation state as recording for
 * that session and then starts the Recorder. EmptyPane reads the view model's visible list and
 * picks its text and border alpha by whether that list is empty.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.Haptics
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.DictatePhase
import net.midevio.sessions.app.voice.Purpose
import net.midevio.sessions.app.voice.Recorder
import net.midevio.sessions.app.voice.VoiceActions

// Starts recording a dictation for the given session unless one is already running.
fun startDictation(session: String) {
    // A non-null value means a dictation is already under way, so a second call returns before any
    // haptic or recorder start.
    if (VoiceActions.dictation.value != null) return
    Haptics.medium()
    // The pair names the owning session with phase RECORDING, and it is this non-null value that
    // later calls hit at the guard above.
    VoiceActions.dictation.value = session to DictatePhase.RECORDING
    Recorder.start(Purpose.DICTATE, session)
}

/** Placeholder shown when no session is selected; the border is a thin 1dp reference line. */
@Composable
internal fun EmptyPane(vm: SessionsViewModel) {
    // The pane recomposes whenever vm.visible emits, and collection follows the lifecycle.
    val listState = vm.visible.collectAsStateWithLifecycle()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The border is slightly stronger, alpha 0.10 against 0.08, when the list is empty.
        Column(
            Modifier.border(1.dp, Seq1.display(if (listState.value.isEmpty()) 0.10f else 0.08f))
                .padding(horizontal = 40.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (listState.value.isEmpty()) {
                // No sessions → there is nothing to "select". Teach the
                // first action instead of showing a dead prompt.
                Text("NO ACTIVE SESSIONS", color = Seq1.display(0.25f),
                    style = mono(10, tracking = Track.x25))
                Spacer(Modifier.height(10.dp))
                // A 160dp by 1dp rule separates the two hint lines.
                Box(Modifier.width(160.dp).height(1.dp).background(Seq1.display(0.08f)))
                Spacer(Modifier.height(10.dp))
                Text("HOLD THE LAUNCH BUTTON TO START ONE", color = Seq1.display(0.25f),
                    style = mono(10, tracking = Track.x2))
            } else {
                // This shows whenever the visible list has at least one entry.
                Text("\u2190 SELECT A SESSION", color = Seq1.display(0.2f),
                    style = mono(10, tracking = Track.x25))
            }
        }
    }
}
