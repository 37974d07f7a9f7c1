/*
 * Reports whether a reader whose name contains "yubikey" has a card, and runs PIV command blocks
 * against it. watch calls are counted, so the first watcher starts one IO polling coroutine that
 * updates present and the last watcher cancels it. open is independent of polling: it finds the
 * reader itself, connects, takes exclusive access and exposes the basic channel as a Piv.Transport
 * to the block. It always ends exclusivity and disconnects with a reset afterwards.
 */
package net.midevio.sessions.desktop

import javax.smartcardio.CardException
import javax.smartcardio.CardTerminal
import javax.smartcardio.CardTerminals
import javax.smartcardio.CommandAPDU
import javax.smartcardio.TerminalFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import net.midevio.sessions.app.sign.YubiKeyPort
import net.midevio.sessions.core.Piv

// YubiKey access on macOS through the system PC/SC stack (`smartcardio`).
// Presence is polled every 1.5 s while anything watches; each operation holds
// the card exclusively and disconnects with a reset afterwards.
class MacYubiKey(
    private val factory: () -> TerminalFactory = { TerminalFactory.getDefault() },
) : YubiKeyPort {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _present = MutableStateFlow(false)
    override val present: StateFlow<Boolean> = _present

    // Count of watch(true) calls not yet balanced by watch(false), changed only under
    // synchronized(this).
    private var watchers = 0
    private var job: Job? = null

    /** The first YubiKey reader with a card present, or null (also on any error). */
    private fun reader(): CardTerminal? = runCatching {
        factory().terminals().list(CardTerminals.State.CARD_PRESENT)
            .firstOrNull { it.name.contains("yubikey", ignoreCase = true) }
    }.getOrNull()

    override fun watch(on: Boolean) {
        synchronized(this) {
            // Clamped at zero, so an extra watch(false) at 0 stays 0 and the next watch(true)
            // still starts polling.
            watchers = (watchers + if (on) 1 else -1).coerceAtLeast(0)
            if (watchers > 0) {
                // Only one polling job exists; later watchers share it.
                if (job == null) job = scope.launch {
                    while (isActive) {
                        // A lookup error makes reader() return null, so present reads false.
                        _present.value = reader() != null
                        delay(1500)
                    }
                }
            } else {
                job?.cancel(); job = null
            }
        }
    }

    override suspend fun <T> open(block: Piv.Transport.() -> T): T {
        val r = reader() ?: error("No YubiKey found: plug it in and try again.")
        val card = try {
            // "*" lets PC/SC pick whichever protocol the card supports.
            r.connect("*")
        } catch (e: CardException) {
            // A CardException on connect is reported as the card being held elsewhere.
            throw IllegalStateException("The YubiKey is busy (another app has it). Try again.", e)
        }
        return try {
            // Inside the try, so a failing beginExclusive still reaches the disconnect below.
            card.beginExclusive()
            val ch = card.basicChannel
            // Each command byte array goes out as a CommandAPDU, and the full response bytes,
            // status word included, come back.
            Piv.Transport { apdu -> ch.transmit(CommandAPDU(apdu)).bytes }.block()
        } finally {
            // Cleanup errors are swallowed so they never replace the block's result or its
            // exception.
            runCatching { card.endExclusive() }
            runCatching { card.disconnect(true) }
        }
    }
}
