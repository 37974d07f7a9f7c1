package net.midevio.sessions.app.sign

import kotlinx.coroutines.flow.StateFlow
import net.midevio.sessions.core.Piv

/**
 * A seam over reaching a YubiKey: the signing and opening flows need a PIV card they can talk to,
 * in whatever transport the context supplies. Keeping that supply behind an interface lets the flow
 * be tested with a fake card.
 *
 * One call is one connection: open, hand the block a [Piv.Transport], close.
 */
interface YubiKeyPort {

    /** Whether a YubiKey is present. */
    val present: StateFlow<Boolean>

    /** Start or stop watching for a YubiKey. Optional. */
    fun watch(on: Boolean) {}

    /** Reach the attached key in this context and run [block] against it. */
    suspend fun <T> open(block: (Piv.Transport) -> T): T
}
