package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.voice.GrainScrubber
import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.app.voice.Recordings

// Decodes the recording off the main thread and creates the scrubber once;
// a failed decode leaves it unset.
internal class WaveformLoader(private val scrubber: MutableState<GrainScrubber?>, private val r: LocalRecording) {
    suspend fun run() {
        // Decoding runs on Dispatchers.Default; the state write below runs back on the caller's
        // context.
        val pcm = withContext(Dispatchers.Default) {
            runCatching { Platform.host.decodePcm(Recordings.audioFile(r)) }.getOrNull()
        }
        // Rechecked after the suspending decode, so a scrubber set meanwhile is kept, not
        // replaced.
        if (pcm != null && scrubber.value == null) {
            scrubber.value = GrainScrubber(pcm, { Platform.host.openPcmLine() })
        }
    }
}
