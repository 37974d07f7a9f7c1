package net.midevio.sessions.app.voice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import net.midevio.kit.ui.Haptics

/**
 * Floating-launcher gestures:
 *
 * - hold ≥ ARM_MS → push-to-talk
 * - tap (no hold, default mode) → launch the default action
 * - press while recording → stop on release
 */
object LaunchController {
    val recordMode = MutableStateFlow(false)
    val disabled = MutableStateFlow(false)

    const val ARM_MS = 350L
    private var held = false
    private var holdStartedRecording = false
    private var armJob: Job? = null

    internal var scope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    // Only launcher-owned recordings (LAUNCH or RECORD) count here.
    private val recordingPurpose: net.midevio.sessions.app.voice.Purpose?
        get() =
            Recorder.active.value?.purpose?.takeIf {
                it == net.midevio.sessions.app.voice.Purpose.LAUNCH ||
                    it == net.midevio.sessions.app.voice.Purpose.RECORD
            }

    private val recording: Boolean
        get() = recordingPurpose != null

    fun press() {
        if (recording) {
            // Setting held makes the next release take the stop branch.
            held = true // the matching release stops the recording
            holdStartedRecording = false
            return
        }
        if (disabled.value) return
        // Presses during WORKING, DONE or ERROR are ignored until the FAB returns to IDLE.
        if (VoiceActions.fabPhase.value != FabPhase.IDLE) return
        held = true
        holdStartedRecording = false
        Haptics.light()
        VoiceActions.fabPhase.value = FabPhase.ARMING
        // After ARM_MS without a release, start recording.
        armJob =
            scope.launch {
                delay(ARM_MS)
                // This records whether the finger was still down when recording began, which lets
                // release tell a hold apart from a later press.
                holdStartedRecording = held
                Haptics.heavy()
                VoiceActions.fabPhase.value = FabPhase.RECORDING
                Recorder.start(if (recordMode.value) Purpose.RECORD else Purpose.LAUNCH)
            }
    }

    /** Finger up/exit from a physical press. */
    fun release(stopIfHoldStartedRecording: Boolean = false) {
        val wasHeld = held
        held = false
        if (VoiceActions.fabPhase.value == FabPhase.ARMING) {
            // Released before the arm window → a tap.
            armJob?.cancel()
            VoiceActions.fabPhase.value = FabPhase.IDLE
            // wasHeld keeps a release with no matching press from launching. In record mode, a tap
            // does nothing.
            if (wasHeld && !recordMode.value) VoiceActions.launchDefault()
        } else if (recording && holdStartedRecording) {
            holdStartedRecording = false
            // Clearing the flag means a later press and release will stop this recording.
            if (stopIfHoldStartedRecording) stop()
        } else if (recording && wasHeld) {
            // A press made while recording stops it on release.
            stop()
        }
    }

    /** Abandon a press without treating it as a tap. */
    fun cancelPress() {
        held = false
        if (VoiceActions.fabPhase.value == FabPhase.ARMING) {
            armJob?.cancel()
            VoiceActions.fabPhase.value = FabPhase.IDLE
        }
        holdStartedRecording = false
    }

    /** Start recording for [purpose] without a hold; it runs until stopped. */
    fun startHandsFree(purpose: net.midevio.sessions.app.voice.Purpose) {
        if (disabled.value || recording || VoiceActions.fabPhase.value != FabPhase.IDLE) return
        // This drops any pending arm so it cannot start a second recording.
        armJob?.cancel()
        held = false
        holdStartedRecording = false
        Haptics.heavy()
        VoiceActions.fabPhase.value = FabPhase.RECORDING
        Recorder.start(purpose)
    }

    private fun stop() {
        Haptics.medium()
        VoiceActions.fabPhase.value =
            if (recordingPurpose == net.midevio.sessions.app.voice.Purpose.RECORD) {
                FabPhase.RECORDING
            } else {
                FabPhase.WORKING
            }
        Recorder.stop()
    }

    /** Cancel the current recording. */
    fun cancelRecording() {
        if (recording) {
            Recorder.cancel()
            VoiceActions.fabPhase.value = FabPhase.IDLE
        }
        held = false
        holdStartedRecording = false
    }

    internal fun resetForTest() {
        armJob?.cancel()
        held = false
        holdStartedRecording = false
        disabled.value = false
        recordMode.value = false
        VoiceActions.fabPhase.value = FabPhase.IDLE
        Recorder.setActive(null)
    }
}
