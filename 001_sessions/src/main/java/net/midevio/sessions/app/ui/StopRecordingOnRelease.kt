package net.midevio.sessions.app.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import net.midevio.sessions.app.voice.PrincipalVoice

/**
 * Waits for the press to end, whether released or cancelled, then stops any recording in progress.
 */
internal class StopRecordingOnRelease : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        // Suspends until the press is released or cancelled. The result is ignored, so both cases
        // stop.
        scope.tryAwaitRelease()
        // A press with no recording running stops nothing.
        if (PrincipalVoice.isRecording(null)) PrincipalVoice.stop()
    }
}
