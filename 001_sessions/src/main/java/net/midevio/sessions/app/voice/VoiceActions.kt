package net.midevio.sessions.app.voice

import java.io.File
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.midevio.kit.core.VoiceCrypto
import net.midevio.kit.ui.ClientReporter
import net.midevio.kit.ui.Haptics
import net.midevio.sessions.app.ChatOutbox
import net.midevio.sessions.app.Platform
import net.midevio.sessions.core.NothingHeardException
import net.midevio.sessions.core.SessionsApi

/**
 * Purpose-driven voice delivery. What a stopped recording does depends on the gesture that started it: dictate into a session, draft into the chat
 * composer, launch a session, or just record. A recording claimed by [PrincipalVoice] is handed there first.
 *
 * Dictation and chat-composer failures keep the recording in Recordings, show a toast and report to ClientReporter; a launch saves the local
 * recording before sealing and queueing it.
 */
object VoiceActions {
    /** FAB chip phases. */
    val fabPhase = MutableStateFlow(FabPhase.IDLE)

    /** Active composer dictation: (session, phase) — the local recording/transcribing chip. */
    val dictation = MutableStateFlow<Pair<String, DictatePhase>?>(null)

    /** Sessions with a NETWORK transcription in flight. */
    val transcribing = MutableStateFlow<Set<String>>(emptySet())

    /** Composer drafts to APPEND — shared flow without replay, so a new collector does not append the same text again. */
    val drafts = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 4)

    /** One-shot navigation to a newly launched session. */
    val launched = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 4)

    /** User-facing toast message. */
    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast

    /** Files smaller than this are treated as holding no audio. */
    const val MIN_AUDIO_BYTES = 500L

    /**
     * File.length() returns 0 for a missing file, so a missing file also counts as no audio. A
     * 499-byte file counts as empty and a 500-byte one does not.
     */
    private fun hasNoAudio(audio: File): Boolean = audio.length() < MIN_AUDIO_BYTES

    fun showToast(msg: String?) { _toast.value = msg }

    private suspend fun <T> markTranscribing(session: String, block: suspend () -> T): T {
        transcribing.value += session
        // The set holds each session once, so overlapping calls for the same session share one
        // entry, and the first to finish removes it. The finally clause clears it on success and
        // on failure alike.
        try { return block() } finally { transcribing.value -= session }
    }

    /**
     * A new client is built for each call. The token is read through the lambda when the client
     * asks for it, not captured here.
     */
    private fun api(): SessionsApi = Platform.host.let { SessionsApi(it.apiBase, it.http) { it.token().token } }

    // ── Recorder Stop (any gesture mode): DICTATE | DRAFT | LAUNCH | RECORD ──────────────────────────────────────────────────────────

    /** Everything a stop does with the freshly-written recording. */
    suspend fun onRecorded(rec: ActiveRecording, audio: File, mime: String, durationMs: Long) {
        // A recording claimed by the principal voice is delivered there and nowhere else.
        PrincipalVoice.claim(rec)?.let { PrincipalVoice.deliver(it, audio, mime, durationMs, rec.startedAt); return }
        when (rec.purpose) {
            // If there is no target, the stop ends here and nothing is delivered.
            Purpose.DICTATE -> dictate(rec.target ?: return, audio, mime, durationMs, rec.startedAt)
            Purpose.DRAFT -> draft(rec.target ?: return, audio, mime, durationMs, rec.startedAt)
            Purpose.LAUNCH -> launch(audio, mime, durationMs, rec.startedAt)
            Purpose.RECORD -> {
                Recordings.save(audio, mime, durationMs, rec.startedAt)
                fabPhase.value = FabPhase.DONE
                delay(1200)
                fabPhase.value = FabPhase.IDLE
            }
        }
    }

    /** Saves a failed capture to Recordings; true if the save succeeded. */
    private fun keepFailed(audio: File, mime: String, durationMs: Long, startedAt: Long): Boolean =
        runCatching { Recordings.save(audio, mime, durationMs, startedAt) }.isSuccess

    // ── Composer dictation ────────────────────────────────────────────────

    /** Dictations, drafts and launches shorter than this are dropped silently. */
    private const val MIN_DICTATION_MS = 2000L
    const val NO_AUDIO_MESSAGE = "No audio captured, check the microphone"
    const val NOTHING_HEARD_MESSAGE = "Nothing heard, try again"

    private suspend fun dictate(session: String, audio: File, mime: String, durationMs: Long, startedAt: Long) {
        // Duration is checked before size, so a short recording is cancelled silently even when it
        // is empty.
        if (durationMs < MIN_DICTATION_MS) { dictation.value = null; return }      // silent cancel
        if (hasNoAudio(audio)) { Haptics.error(); showToast(NO_AUDIO_MESSAGE); dictation.value = null; return }
        dictation.value = session to DictatePhase.BUSY
        try {
            // The whole file is read into memory for the upload.
            val text = markTranscribing(session) { api().transcribe(audio.readBytes(), mime) }
            ChatOutbox.enqueue(session, text)
            Haptics.success()
            // This notification is the queued/delivered feedback for a dictation.
            Platform.host.notify("Voice delivered", "Dictation queued for $session")
            dictation.value = null
        } catch (e: NothingHeardException) {
            // When nothing is heard the recording is not kept and nothing is reported.
            Haptics.error(); showToast(NOTHING_HEARD_MESSAGE); dictation.value = null
        } catch (e: Exception) {
            Haptics.error()
            // keepFailed swallows its own errors, so the toast and report below always run.
            val kept = keepFailed(audio, mime, durationMs, startedAt)
            showToast("send failed: ${e.message}" + if (kept) " (saved to Recordings)" else "")
            ClientReporter.error("dictation send", e)
            // The error chip stays up for 2.5 s and is then cleared.
            dictation.value = session to DictatePhase.ERROR
            delay(2500)
            dictation.value = null
        }
    }

    // ── Chat composer drafts ──────────────────────────────────────────────

    /** Append a transcript to the chat composer draft. */
    private suspend fun draft(session: String, audio: File, mime: String, durationMs: Long, startedAt: Long) {
        if (durationMs < MIN_DICTATION_MS) return
        if (hasNoAudio(audio)) { showToast(NO_AUDIO_MESSAGE); return }
        try {
            val text = markTranscribing(session) { api().transcribe(audio.readBytes(), mime) }
            // With no collector the text is dropped. With collectors, emit suspends only once 4
            // items are waiting on a slow one.
            drafts.emit(session to text)
        } catch (e: NothingHeardException) {
            showToast(NOTHING_HEARD_MESSAGE)
        } catch (e: Exception) {
            val kept = keepFailed(audio, mime, durationMs, startedAt)
            showToast("transcription failed: ${e.message}" + if (kept) " (saved to Recordings)" else "")
            ClientReporter.error("chat transcription", e)
        }
    }

    // ── Launch ──────────────────────────────────

    private const val WORKING_MAX_MS = 40_000L

    private suspend fun launch(audio: File, mime: String, durationMs: Long, createdAt: Long) {
        if (durationMs < MIN_DICTATION_MS) { fabPhase.value = FabPhase.IDLE; return }
        if (hasNoAudio(audio)) { Haptics.error(); showToast(NO_AUDIO_MESSAGE); fabPhase.value = FabPhase.IDLE; return }
        fabPhase.value = FabPhase.WORKING   // WORKING means queued: the outbox delivers the launch
        // Save the local recording first, then seal and queue it via queueLaunch, the only seal path.
        val saved = Recordings.save(audio, mime, durationMs, createdAt)
        queueLaunch(audio, durationMs, createdAt, saved.id)
    }

    /** Re-send an existing local recording as a fresh launch. */
    fun launchRecording(r: LocalRecording) {
        Platform.host.appScope.launch {
            // No local save: the recording already exists.
            fabPhase.value = FabPhase.WORKING
            // The createdAt is the time of the re-send, not of the original capture. The
            // recordingId stays null.
            queueLaunch(Recordings.audioFile(r), r.durationMs, System.currentTimeMillis())
        }
    }

    /** The ONLY launch-payload seal path: seals the given audio file and enqueues it in the outbox; callers decide local-save-first or not. */
    private fun queueLaunch(audio: File, durationMs: Long, createdAt: Long, recordingId: String? = null) {
        val sealed = VoiceCrypto.seal(audio.readBytes())
        // This gives 32 hex characters with the dashes removed.
        val rid = UUID.randomUUID().toString().replace("-", "")
        // Integer division truncates, so 2999 ms is sent as 2 seconds.
        val item = OutboxItem(rid, "launch", sealed.keyB64, createdAt, durationMs / 1000,
            kind = "launch", recordingId = recordingId)
        Outbox.add(item, sealed.payload)
        watchWorking()
    }

    /** If WORKING outlasts [WORKING_MAX_MS], go back to IDLE; the queued launch is still sent in the background. */
    private fun watchWorking() {
        Platform.host.appScope.launch {
            delay(WORKING_MAX_MS)
            // This only acts if the phase is still WORKING, so a DONE or ERROR set meanwhile by
            // onLaunchResult is left alone.
            if (fabPhase.value == FabPhase.WORKING) {
                fabPhase.value = FabPhase.IDLE
                showToast("Still sending the launch in the background. The recording is safe in Recordings.")
            }
        }
    }

    /** Reports a launch outcome: the new session, or null when the launch failed. */
    fun onLaunchResult(session: String?) {
        Platform.host.appScope.launch {
            if (session != null) {
                // The flow replays 1, so a collector that subscribes after this still receives the
                // newest session.
                launched.emit(session)
                fabPhase.value = FabPhase.DONE
                delay(2000)
            } else {
                fabPhase.value = FabPhase.ERROR
                delay(3000)
            }
            // Both branches end back at IDLE, after 2 s on success or 3 s on failure.
            fabPhase.value = FabPhase.IDLE
        }
    }

    // ── Launch DEFAULT ────────────────────────────────────────────────────

    fun launchDefault() {
        Platform.host.appScope.launch {
            Haptics.medium()
            fabPhase.value = FabPhase.WORKING
            try {
                val s = api().spawn("sonnet").session
                launched.emit(s)
                fabPhase.value = FabPhase.DONE
                delay(2000)
            } catch (e: Exception) {
                showToast("launch failed: ${e.message}")
                ClientReporter.error("launch default session", e)
                fabPhase.value = FabPhase.ERROR
                delay(3000)
            }
            fabPhase.value = FabPhase.IDLE
        }
    }
}
