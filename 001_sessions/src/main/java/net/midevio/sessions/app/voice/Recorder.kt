package net.midevio.sessions.app.voice

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import net.midevio.sessions.app.Platform

/**
 * Shared recorder for every voice surface. The platform host does the actual
 * capture; this object owns the app-facing live state and routes the finished
 * take onward.
 */
object Recorder {
    /**
     * 60 × 60,000 = 3,600,000 ms (one hour); the dictation limit below is 5 × 60,000 = 300,000 ms.
     */
    const val MAX_RECORDING_MS: Long = 60 * 60_000L
    const val DICTATE_SAFETY_MS: Long = 5 * 60_000L

    /**
     * Null while nothing is recording; only the platform host changes it, through setActive.
     */
    private val _active = MutableStateFlow<ActiveRecording?>(null)
    val active: StateFlow<ActiveRecording?> = _active

    /** Live input level 0..1 while recording. */
    private val _level = MutableStateFlow(0f)
    val level: StateFlow<Float> = _level

    /** Last recording error message, if any. */
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError

    /** Begin recording for a purpose. */
    fun start(purpose: Purpose, target: String? = null) = Platform.host.startRecording(purpose, target)

    /** End the capture. */
    fun stop() = Platform.host.stopRecording()

    /** Abort without producing audio. */
    fun cancel() = Platform.host.cancelRecording()

    /**
     * Recovery after a failure: put the UI back to its idle state for [purpose]
     * and surface the message, if any.
     */
    fun abort(purpose: Purpose, message: String?) {
        // A when statement over an enum must cover every value, so adding a Purpose value means
        // adding a branch here.
        when (purpose) {
            Purpose.LAUNCH, Purpose.RECORD -> {
                VoiceActions.fabPhase.value = FabPhase.IDLE
                PrincipalVoice.aborted()
            }
            Purpose.DICTATE -> VoiceActions.dictation.value = null
            // Drafts have no UI state to reset; only the message, if any, is shown.
            Purpose.DRAFT -> Unit
        }
        message?.let { VoiceActions.showToast(it) }
    }

    // --- called by the platform host ---

    fun setActive(rec: ActiveRecording?) { _active.value = rec }
    fun setLevel(level: Float) { _level.value = level }
    fun setLastError(message: String?) { _lastError.value = message }

    /** Smooth a raw amplitude reading into a stable level (exponential blend). */
    fun smooth(previous: Float, target: Float): Float =
        previous * 0.6f + target * 0.4f

    /** Deliver a finished take to [VoiceActions]. */
    suspend fun deliver(rec: ActiveRecording, audio: File, mime: String, durationMs: Long) {
        VoiceActions.onRecorded(rec, audio, mime, durationMs)
    }
}
