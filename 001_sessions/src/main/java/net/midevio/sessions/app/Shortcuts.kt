package net.midevio.sessions.app

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import net.midevio.sessions.app.ui.UiZoom
import net.midevio.sessions.app.voice.LaunchController
import net.midevio.sessions.app.voice.Purpose
import net.midevio.sessions.app.voice.VoiceActions

/**
 * The shortcut registry: keys (from the window's key handler), dock and menu actions and deep
 * links become [Shortcut]s on [events], which the root screen collects, calling [consumed] after
 * each one. It also mirrors the selection, the open chat and the keyboard help's visibility.
 *
 * Keys (ctrl is ⌘ on macOS, see KeyInput):
 * - ↑/↓ step the list or scroll the pane, ←/→ move between panes, 1/2/3 focus a pane, Enter opens
 *   the selected chat (or goes back to the open chat's composer), Esc collapses a multi-pane grid:
 *   outside text fields only, where the keys are the field's
 * - ⌘↑/⌘↓ extend or narrow the panes (⇧ adds a terminal pane), ⌘X closes the selected session:
 *   outside text fields only
 * - ⌘1/⌘2/⌘3 focus a pane anywhere
 * - hold ⌘D to dictate into the selected session; hold ⌃⌥L to record a voice launch
 * - ⌘= (or ⌘+), ⌘- and ⌘0 zoom; ⌘K shows or hides the keyboard help, Esc hides it
 * - the volume keys step the list like ↑/↓
 */
object Shortcuts {
    /**
     * One replayed item, so a shortcut emitted before the root screen collects (a dock item or a
     * link that started the app) is still delivered; [consumed] drops it once handled.
     */
    private val _events = MutableSharedFlow<Shortcut>(replay = 1, extraBufferCapacity = 16)
    val events: SharedFlow<Shortcut> = _events.asSharedFlow()

    /** The selected session, kept in step by SessionsViewModel. */
    val selected = MutableStateFlow<String?>(null)

    /** The session whose chat is on screen; the chat view sets it and clears it on leaving. */
    val openChat = MutableStateFlow<String?>(null)

    private val _helpVisible = MutableStateFlow(false)
    val helpVisible: StateFlow<Boolean> = _helpVisible.asStateFlow()

    @Volatile private var multiPane = false
    @Volatile private var dictating = false
    @Volatile private var launchHeld = false

    fun emit(s: Shortcut) {
        _events.tryEmit(s)
    }

    /** The last shortcut was handled, so it is not replayed to the next collector. */
    fun consumed() = _events.resetReplayCache()

    /** Whether the wide layout shows a grid of panes; Esc collapses it. */
    fun setMultiPaneActive(active: Boolean) {
        multiPane = active
    }

    /** ⌘ or Ctrl was released: a dictation held with it ends, even if D's own release is missed. */
    fun modifierReleased() {
        if (dictating) dictateKey(false)
    }

    /** Hold-to-dictate: down starts dictation into the selected session, up stops it; repeats are dropped. */
    fun dictateKey(down: Boolean) {
        if (down == dictating) return
        dictating = down
        emit(Shortcut.DictateHold(down))
    }

    /** Runs a dock or menu action by name; false for a name it does not know. */
    fun fromAction(action: String?): Boolean {
        when (action) {
            "resume-session" -> emit(Shortcut.ResumeSession)
            // The same as a tap on the launch button.
            "new-session" -> VoiceActions.launchDefault()
            // Records hands-free; a tap on the launch button ends it and launches.
            "voice-launch" -> LaunchController.startHandsFree(Purpose.LAUNCH)
            "record-armed" -> emit(Shortcut.RecordArmed)
            else -> return false
        }
        return true
    }

    /** Handles one key press or release; true when it was used, so the window passes it on no further. */
    fun fromKey(input: KeyInput, inTextField: Boolean): Boolean {
        val k = input.key
        // Only the held chords react to a release.
        if (!input.down) {
            return when {
                k == Key.D && dictating -> { dictateKey(false); true }
                k == Key.L && launchHeld -> { launchHeld = false; LaunchController.release(stopIfHoldStartedRecording = true); true }
                else -> false
            }
        }
        // Auto-repeats act only for the arrows and the volume keys.
        val first = input.repeat == 0
        if (input.ctrl && input.alt && k == Key.L) {
            if (first) { launchHeld = true; LaunchController.press() }
            return true
        }
        if (input.alt) return false
        val chord = input.ctrl || input.meta
        if (chord) {
            when (k) {
                Key.D -> { dictateKey(true); return true }
                Key.EQUALS, Key.PLUS -> { if (first) UiZoom.zoomIn(); return true }
                Key.MINUS -> { if (first) UiZoom.zoomOut(); return true }
                Key.ZERO -> { if (first) UiZoom.reset(); return true }
                Key.K -> { if (first) _helpVisible.value = !_helpVisible.value; return true }
                Key.ONE, Key.TWO, Key.THREE -> { if (first) emit(Shortcut.FocusPane(paneNumber(k))); return true }
                else -> Unit
            }
        }
        if (k == Key.ESCAPE && _helpVisible.value) {
            if (first) _helpVisible.value = false
            return true
        }
        // Everything else is the text field's while one has the focus.
        if (inTextField || input.shift && !chord) return false
        val s: Shortcut = when (k) {
            Key.UP, Key.DOWN ->
                if (chord) Shortcut.ExtendPanes(if (k == Key.UP) -1 else 1, input.shift)
                else if (k == Key.UP) Shortcut.Up else Shortcut.Down
            Key.VOLUME_UP -> Shortcut.Up
            Key.VOLUME_DOWN -> Shortcut.Down
            else -> {
                if (!first || chord && k != Key.X) return false
                when (k) {
                    Key.LEFT -> Shortcut.PaneLeft
                    Key.RIGHT -> Shortcut.PaneRight
                    Key.ONE, Key.TWO, Key.THREE -> Shortcut.FocusPane(paneNumber(k))
                    Key.ENTER -> openChat.value?.let { Shortcut.ChatReturn }
                        ?: selected.value?.let { Shortcut.OpenChat(it) } ?: return false
                    Key.ESCAPE -> if (multiPane) Shortcut.CollapsePanes else return false
                    Key.X -> if (chord) Shortcut.CloseSelected else return false
                    else -> return false
                }
            }
        }
        emit(s)
        return true
    }

    private fun paneNumber(k: Key): Int = when (k) {
        Key.ONE -> 1
        Key.TWO -> 2
        else -> 3
    }
}
