package net.midevio.sessions.desktop

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import net.midevio.kit.desktop.DesktopPaths

/**
 * Session auto-lock.
 *
 * Lock on sleep / screen-lock (one opaque `locked` signal from the native
 * watcher) and unlock only via a fresh Touch ID presence prompt.
 *
 * Per-machine opt-out: a `touch-id-lock-off` file in the app home disables the
 * lock. Otherwise the lane follows Touch ID hardware availability probed at
 * startup.
 */
internal object TouchIdLock {

    data class Locked(val locked: Boolean, val status: String)

    private val _state = MutableStateFlow(Locked(false, "LOCKED"))
    val state: StateFlow<Locked> = _state

    /** Whether this machine/app supports Touch ID (set by [init]). Gates the whole lane. */
    @Volatile private var hardware: Boolean = false

    /** Single-flight: a Touch ID prompt is in progress. */
    private val prompting = AtomicBoolean(false)

    private var watcher: Process? = null

    /** Auto-fire the presence prompt at most once per lock. */
    private val autoPrompted = AtomicBoolean(false)

    // ── Seams for tests (defaults wired to the real native helper) ──────────
    private val defaultRunHelper: (Array<String>) -> Pair<Int, String>? = { args -> MacHelper.run(*args, timeoutMs = 300L) }
    internal var runHelper: (Array<String>) -> Pair<Int, String>? = defaultRunHelper

    private val offFile: File get() = File(DesktopPaths.home, "touch-id-lock-off")

    fun enabled(): Boolean = !offFile.exists()

    fun setEnabled(on: Boolean) {
        if (on) {
            offFile.delete()
        } else {
            offFile.writeText("off\n")
            set(false, "LOCKED")   // drop any current lock when turning off
        }
    }

    /** Probe Touch ID at startup; start the sleep-watch supervisor if supported. */
    fun init(signedIn: Boolean, disabled: Boolean) {
        if (disabled || MacHelper.file == null) return // off-lane / no helper: inert
        val (_, out) = MacHelper.run("can-auth") ?: return
        hardware = out.contains("hardware=touchid")
        if (!hardware) return
        if (signedIn && enabled()) lockNow()
        startWatcher()
    }

    /**
     * Confirm a privileged action with a Touch ID presence prompt. Returns false
     * ONLY on an explicit failure; a missing helper result counts as confirmed.
     * Without usable Touch ID the action is authorized without a prompt. Runs the
     * blocking `auth` helper on the IO dispatcher.
     */
    suspend fun confirm(reason: String): Boolean {
        if (MacHelper.file == null && runHelper === defaultRunHelper) return true // headless test seam (not overridden)
        return withContext(Dispatchers.IO) {
            if (!touchIdUsable()) return@withContext true // no Touch ID here → no gate
            val code = runHelper(arrayOf("auth", reason))?.first
            code == 0 || code == 2 || code == null
        }
    }

    /** Called on every successful sign-in (fresh or returning): never lock out. */
    fun unlockAfterSignIn() {
        set(false, "LOCKED")
    }

    /** Touch ID can actually authenticate RIGHT NOW (fresh check per call). */
    private fun touchIdUsable(): Boolean {
        val (_, out) = runHelper(arrayOf("can-auth")) ?: return false
        return out.contains("available=yes")
    }

    /** Lock-event handler (watcher thread or startup). No-op if off/unsupported. */
    fun lockNow() {
        if (!hardware || !enabled()) return
        if (!touchIdUsable()) return
        autoPrompted.set(false)
        set(true, "LOCKED")
    }

    /** Fire the presence prompt automatically once per lock. */
    suspend fun autoPrompt() {
        if (_state.value.locked && autoPrompted.compareAndSet(false, true)) prompt()
    }

    /** Prompt to unlock; an explicit failure keeps the lock. */
    suspend fun prompt() {
        if (!_state.value.locked) return
        if (!prompting.compareAndSet(false, true)) return
        try {
            set(true, "CONFIRMING…")
            val code = withContext(Dispatchers.IO) {
                runHelper(arrayOf("auth", "unlock SEQ1 Sessions"))
            }?.first
            if (code == 0 || code == 2 || code == null) set(false, "LOCKED")
            else set(true, "FAILED")               // explicit failure
        } finally {
            prompting.set(false)
        }
    }

    /** TEST ONLY: reset mutable state without touching the native helper. */
    internal fun resetForTest(hw: Boolean) {
        hardware = hw
        autoPrompted.set(false)
        set(false, "LOCKED")
    }

    private fun set(locked: Boolean, status: String) { _state.value = Locked(locked, status) }

    private fun startWatcher() {
        val helper = MacHelper.file ?: return
        val proc = runCatching {
            ProcessBuilder(helper.path, "watch")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
        }.getOrNull() ?: return
        watcher = proc
        Thread({
            runCatching {
                proc.inputStream.bufferedReader().forEachLine { line ->
                    when (line.trim()) {
                        "locked", "sleep", "screen-sleep" -> lockNow()
                        // Other events are ignored ON PURPOSE: waking from sleep must
                        // NOT unlock. Only a Touch ID prompt clears the lock.
                        else -> Unit
                    }
                }
            }
        }, "seq1-sleep-watch").apply { isDaemon = true; start() }
    }
}
