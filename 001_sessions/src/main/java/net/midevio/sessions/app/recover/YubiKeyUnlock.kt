package net.midevio.sessions.app.recover

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import net.midevio.kit.core.Age
import net.midevio.kit.core.AgePlugin
import java.util.concurrent.TimeUnit

/**
 * Unlocks age files that are locked to a YubiKey, through [AgePlugin].
 */
object YubiKeyUnlock {

    /** The YubiKey this guide is locked to. */
    const val SERIAL = 40724123L

    /** The slot on that YubiKey holding the key. */
    const val SLOT = 1

    const val ESCROW = "escrow-key.age"

    /** The recovery bundle's key locked to that YubiKey, or null if absent. */
    fun embeddedEscrow(): ByteArray? =
        YubiKeyUnlock::class.java.getResourceAsStream("/recovery/$ESCROW")?.use { it.readBytes() }

    /** Progress of a [Session], for the screen to follow. */
    sealed interface State {
        data object Idle : State
        data object Working : State
        data class PlugIn(val retry: Boolean) : State
        data class EnterPin(val note: String?) : State
        data object Touch : State
        data object Opened : State
        data class Failed(val text: String, val triesLeft: Int? = null) : State
    }

    class Failure(message: String, val triesLeft: Int? = null) : Exception(message)

    /**
     * Matches text such as "tries: 3", giving 3.
     */
    private val TRIES = Regex("""tries:\s*(\d+)""")

    /** The PIN tries left, when the error message states them. */
    fun triesLeft(error: String): Int? = TRIES.find(error)?.groupValues?.get(1)?.toIntOrNull()

    /**
     * Turn the plugin's own words into something a person can act on.
     */
    fun describe(error: String): String {
        val left = triesLeft(error)
        return when {
            // A count of zero or less counts as locked, ahead of the wrong-PIN case: "tries: 0"
            // gives the locked message, "tries: 2" gives "Wrong PIN. 2 tries left".
            left != null && left <= 0 ||
                error.contains("PinLocked") ||
                error.lowercase().contains("blocked") ->
                "The YubiKey's PIN is locked after too many wrong tries. " +
                    "Use the paper recovery sheet below instead."

            left != null ->
                "Wrong PIN. $left ${if (left == 1) "try" else "tries"} left before the YubiKey locks: check it before trying again."

            error.contains("Timed out") ->
                "The YubiKey was not plugged in in time. Plug it in, then try again."

            error.contains("Could not find") || error.contains("Could not open") ->
                "Could not reach the YubiKey. Unplug it, plug it back in, then try again."

            error.contains("did not match") ->
                "This is not the YubiKey this guide is locked to (serial $SERIAL)."

            error.contains("PIN is required") ->
                "Cancelled: no PIN was given."

            error.contains("Failed to decrypt") ->
                "The YubiKey refused to open the file. If it was flashing, try again and touch it."

            else ->
                // Fall back to what the plugin said, shortened.
                "The YubiKey could not open the file: ${error.take(160)}"
        }
    }

    /**
     * One unlock attempt. [pin] answers a PIN request; [cancel] stops the
     * attempt and the running helper process.
     */
    class Session(private val pollMs: Long = 1500) {
        private val _state = MutableStateFlow<State>(State.Idle)
        val state: StateFlow<State> = _state

        @Volatile private var pinAnswer: CompletableDeferred<String?>? = null
        @Volatile private var cancelled = false
        @Volatile private var process: Process? = null

        /**
         * Ignored when no PIN is being asked for; only the first answer to a request counts.
         */
        fun pin(value: String) { pinAnswer?.complete(value) }

        fun cancel() {
            cancelled = true
            pinAnswer?.complete(null)
            process?.destroy()
        }

        fun unlock(plugin: () -> Process, escrow: ByteArray): String {
            _state.value = State.Working

            val stanzas = try {
                Age.stanzas(escrow)
            } catch (e: Age.AgeException) {
                throw fail("This build's YubiKey copy of the key is damaged.")
            }
            val tag = AgePlugin.yubikeyTag(stanzas)
                ?: throw fail("This build's copy of the key is not locked to a YubiKey.")

            val fileKey = fileKey(plugin, stanzas, tag)
            val plain = try {
                Age.decryptWith(escrow) { fileKey }
            } catch (e: Age.AgeException) {
                throw fail("The YubiKey's copy of the key would not open: ${e.message}")
            } finally {
                // The key is cleared whether decryption succeeds or fails, and only once
                // decryptWith has finished using it.
                fileKey.fill(0)
            }
            // The escrow decrypts to text holding the recovery identity.
            val identity = Age.findIdentity(String(plain, Charsets.US_ASCII))
                ?: throw fail("The YubiKey's copy holds no recovery key.").also { plain.fill(0) }
            plain.fill(0)

            _state.value = State.Opened
            return identity
        }

        fun open(plugin: () -> Process, file: ByteArray): ByteArray {
            _state.value = State.Working
            val stanzas = try {
                Age.stanzas(file)
            } catch (e: Age.AgeException) {
                throw fail("This is not a readable age file.")
            }
            val tag = AgePlugin.yubikeyTag(stanzas)
                ?: throw fail("This file is not locked to a YubiKey, so the YubiKey cannot open it.")
            val fileKey = fileKey(plugin, stanzas, tag)
            val plain = try {
                Age.decryptWith(file) { fileKey }
            } catch (e: Age.AgeException) {
                throw fail("The YubiKey answered but the file would not open: ${e.message}")
            } finally {
                fileKey.fill(0)
            }
            _state.value = State.Opened
            return plain
        }

        /** Runs [plugin] to recover the file key of [stanzas] with the YubiKey identity for [tag]. */
        private fun fileKey(plugin: () -> Process, stanzas: List<Age.Stanza>, tag: ByteArray): ByteArray {
            val p = try { plugin() } catch (e: Exception) {
                throw fail("Could not start the YubiKey helper: ${e.message}")
            }
            // Kept so cancel() can stop the helper while it runs.
            process = p
            var lastError: String? = null

            val ui = object : AgePlugin.Ui {
                override fun message(text: String) {
                    if (cancelled) return
                    _state.value = if (text.lowercase().contains("insert")) State.PlugIn(false) else State.Working
                }
                override fun confirm(text: String, yes: String, no: String?): Boolean {
                    if (cancelled) return false
                    // Show the plug-in screen for a while, then let the plugin retry.
                    _state.value = State.PlugIn(retry = text.startsWith("Could not"))
                    val until = System.currentTimeMillis() + pollMs
                    // Checks every 50 ms, so a cancel is noticed without waiting out the whole
                    // pollMs.
                    while (!cancelled && System.currentTimeMillis() < until) Thread.sleep(50)
                    if (!cancelled) _state.value = State.Working
                    return !cancelled
                }
                override fun requestSecret(prompt: String): String? {
                    if (cancelled) return null
                    // Any text before "Enter PIN" is shown with the PIN request.
                    val note = prompt.substringBefore("Enter PIN", "").trim()
                    val answer = CompletableDeferred<String?>()
                    // Set before the state changes, so a pin() sent in answer to EnterPin finds
                    // this deferred.
                    pinAnswer = answer
                    // A cancel() that ran before pinAnswer was set could not complete this deferred.
                    if (cancelled) answer.complete(null)
                    _state.value = State.EnterPin(note.ifEmpty { null })
                    // Blocks the plugin's thread until pin() or cancel() completes the answer;
                    // cancel() completes it with null, so this always returns.
                    val pin = runBlocking { answer.await() }
                    pinAnswer = null
                    if (pin != null) _state.value = State.Touch
                    return pin
                }
                // Kept so a missing file key can be explained.
                override fun error(kind: String, text: String) { lastError = text }
            }

            val result = try {
                // Closing the helper's input once unwrap returns gives it end of input, so it can
                // exit before the wait below.
                p.outputStream.use { out ->
                    AgePlugin.unwrap(p.inputStream, out, AgePlugin.yubikeyIdentity(SERIAL, SLOT, tag), stanzas, ui)
                }
            } catch (e: Exception) {
                // cancel() destroys the process, so a stream error after cancelling is reported as
                // a cancellation, not a helper fault.
                throw if (cancelled) fail("Cancelled.") else fail("The YubiKey helper stopped: ${e.message}")
            } finally {
                // Give the helper 5 seconds to exit on its own before it is killed; clearing
                // process afterwards keeps cancel() from destroying a process that has already
                // finished.
                if (!p.waitFor(5, TimeUnit.SECONDS)) p.destroyForcibly()
                process = null
            }

            // A cancel that arrives after unwrap returned still discards any file key.
            if (cancelled) throw fail("Cancelled.")
            // With no file key, the last error the plugin sent explains why, with any PIN tries
            // left it states.
            return result.fileKey
                ?: lastError?.let { throw fail(describe(it), triesLeft(it)) }
                ?: throw fail("The YubiKey did not open the file.")
        }

        /**
         * Sets the Failed state and returns the exception, for the caller to throw.
         */
        private fun fail(text: String, triesLeft: Int? = null): Failure {
            _state.value = State.Failed(text, triesLeft)
            return Failure(text, triesLeft)
        }
    }
}
