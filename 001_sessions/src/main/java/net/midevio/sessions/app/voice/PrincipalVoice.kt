package net.midevio.sessions.app.voice

import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import net.midevio.kit.core.ApiException
import net.midevio.kit.ui.Haptics
import net.midevio.sessions.app.Platform
import net.midevio.sessions.core.PrincipalApi
import net.midevio.sessions.core.PrincipalChat
import net.midevio.sessions.core.dictate

/**
 * Push-to-talk for the principal: a hold records a take and sends it to its
 * target chat, or starts a fresh chat when there is none. It rides
 * [Recorder]'s mic, so a hold while another recording owns the mic simply
 * doesn't start.
 *
 * Phases are tracked per target in [phases]; results are reported on
 * [outcomes].
 */
object PrincipalVoice {

    /** Phase key used for a hold that starts a fresh chat. */
    const val LAUNCH_KEY = "+"

    private const val MIN_MS = 2000L

    /** A hold queued for a target chat, awaiting its staged audio. */
    class Armed(val api: PrincipalApi, val session: String?, val armedAt: Long)

    /** The state strip's phase. */
    enum class Phase { RECORDING, SENDING }

    /** Which conversation a take targets: null = a fresh chat. */
    sealed interface Outcome {
        /** A fresh chat [session] was started from the take. */
        data class Started(val session: String) : Outcome
        /** The take was delivered to [session]. */
        data class Delivered(val session: String) : Outcome
        data class NothingHeard(val target: String?) : Outcome
        /** The send failed; [saved] tells whether the take was kept locally. */
        data class Failed(val target: String?, val error: Throwable, val saved: Boolean) : Outcome
    }

    private val armed = AtomicReference<Armed?>(null)

    val phases: MutableStateFlow<Map<String, Phase>> = MutableStateFlow(emptyMap())

    /**
     * With no subscriber, emitted outcomes are dropped; with subscribers, emit suspends once eight
     * are buffered.
     */
    val outcomes = MutableSharedFlow<Outcome>(extraBufferCapacity = 8)

    /**
     * All fresh-chat holds share one key, so only one such phase shows at a time.
     */
    private fun key(session: String?): String = session ?: LAUNCH_KEY

    /** Set the phase for [session]; null clears it. */
    private fun set(session: String?, phase: Phase?) {
        val k = key(session)
        // The map is replaced rather than mutated, so the state flow sees a new value and emits
        // it.
        phases.value = if (phase == null) phases.value - k else phases.value + (k to phase)
    }

    fun isRecording(session: String?): Boolean = phases.value[key(session)] == Phase.RECORDING

    /** Arm a hold for [session] and start recording. No-op while another
     *  recording owns the mic. */
    fun start(api: PrincipalApi, session: String?) {
        // Arming is skipped entirely, so no phase is shown for a hold that never records.
        if (Recorder.active.value != null) return
        armed.set(Armed(api, session, System.currentTimeMillis()))
        set(session, Phase.RECORDING)
        Haptics.medium()
        Recorder.start(Purpose.RECORD)
    }

    /** Arm a hold for [chat]'s conversation: [start] with its name. */
    fun record(api: PrincipalApi, chat: PrincipalChat) = start(api, chat.name)

    /** Finger up — stop; the take is handed over via [claim] and [deliver]. */
    fun stop() = Recorder.stop()

    /** Drag-to-cancel: discard the take and disarm the hold. */
    fun cancel() {
        // Clears the phase only when a hold was armed, and only once.
        armed.getAndSet(null)?.let { set(it.session, null) }
        Recorder.cancel()
    }

    /** Disarm the hold without touching the recorder. */
    fun aborted() {
        armed.getAndSet(null)?.let { set(it.session, null) }
    }

    /**
     * Claim a fresh principal take, if one is waiting: returns the armed
     * hold, or null when this take isn't ours.
     */
    fun claim(rec: ActiveRecording): Armed? {
        val a = armed.get() ?: return null
        // Takes started up to 5 s before the hold was armed still belong to it.
        if (rec.purpose == Purpose.RECORD && rec.startedAt >= a.armedAt - 5000) {
            // Only one caller can clear the same hold; if cancel or aborted ran first, or another
            // claim won, this returns null and the take is not ours.
            return if (armed.compareAndSet(a, null)) a else null
        }
        return null
    }

    /**
     * Hand a staged take to [send], or report it as nothing heard when it is
     * too short or too small to be speech.
     */
    suspend fun deliver(
        a: Armed,
        audio: File,
        mime: String,
        durationMs: Long,
        startedAt: Long,
    ) {
        // For example, a 1,900 ms take is dropped even if it is large, and so is a 3,000 ms take
        // under 500 bytes.
        if (durationMs < MIN_MS || audio.length() < VoiceActions.MIN_AUDIO_BYTES) {
            // Too short to be speech: never saved.
            set(a.session, null)
            outcomes.emit(Outcome.NothingHeard(a.session))
            return
        }
        // A fresh chat's take is saved before the send; in a chat a local
        // copy is kept only if the send fails.
        val preSaved =
            if (a.session == null) runCatching { Recordings.save(audio, mime, durationMs, startedAt) }.getOrNull() else null
        // A pre-saved fresh-chat take counts as kept; otherwise a save is tried only after a
        // failed send.
        send(a.api, a.session, audio, preSaved) {
            preSaved != null || runCatching { Recordings.save(audio, mime, durationMs, startedAt) }.isSuccess
        }
    }

    /** Start a chat from a finished note recording (fire-and-forget).
     *  Ownership of [r] is the caller's: back up before handing it over. */
    fun startChatFrom(api: PrincipalApi, r: LocalRecording) {
        // The recording already exists locally, so a failure reports it as kept without saving
        // again.
        Platform.host.appScope.launch { send(api, null, Recordings.audioFile(r), r) { true } }
    }

    /**
     * POST [audio] and emit an [Outcome]. [keepOnFailure] persists the audio
     * so the failure can be retried; it runs only on a genuine failure. The
     * finally guarantees the phase is cleared even if an exception escapes a
     * branch.
     */
    private suspend fun send(
        api: PrincipalApi,
        session: String?,
        audio: File,
        saved: LocalRecording?,
        keepOnFailure: () -> Boolean,
    ) {
        set(session, Phase.SENDING)
        try {
            val r = api.dictate(session, audio.readBytes())
            Haptics.success()
            (r.session ?: session)?.let {
                outcomes.emit(if (session == null) Outcome.Started(it) else Outcome.Delivered(it))
            }
        } catch (e: ApiException) {
            // nothing_heard: the outcome is the feedback, nothing is kept.
            if (e.status == 422 && (e.message ?: "").contains("nothing_heard")) {
                // This also deletes a recording passed in by startChatFrom, which is why its
                // caller must back it up first.
                saved?.let { Recordings.delete(it.id) }
                outcomes.emit(Outcome.NothingHeard(session))
            } else {
                Haptics.error()
                outcomes.emit(Outcome.Failed(session, e, keepOnFailure()))
            }
        } catch (e: Exception) {
            Haptics.error()
            outcomes.emit(Outcome.Failed(session, e, keepOnFailure()))
        } finally {
            set(session, null)
        }
    }
}
