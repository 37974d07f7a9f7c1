package net.midevio.sessions.app.sign

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.kit.core.Age
import net.midevio.kit.core.PivP256
import net.midevio.sessions.core.Piv

/**
 * Opens a file locked to a YubiKey (`piv-p256`): finds which of this device's preferred slots holds
 * the key the file is locked to, asks for the PIN, and performs the key agreement inside the key so
 * the private key never leaves. The lock is matched by public key, not by device.
 *
 * One session reads the slots and performs the agreement, so the serial is unambiguously the key that
 * heard the touch. The PIN is taken as the caller's array and blanked in a `finally`, so a wrong PIN,
 * a failed read, or a lost key still scrubs the secret rather than only the lucky path.
 */
class YubiKeyOpener(private val port: YubiKeyPort) {

    /** The plaintext, and the serial of the key that opened it. */
    class Opened(val plaintext: ByteArray, val serial: Long)

    suspend fun open(
        file: ByteArray,
        pin: CharArray,
        onStep: (YubiKeySigner.Step) -> Unit = {},
    ): Opened {
        return try {
            val stanzas = try {
                Age.stanzas(file)
            } catch (e: Age.AgeException) {
                throw IllegalStateException("This is not a readable age file.")
            }
            // Checked before any device access, so a wrong kind of file fails without reaching the
            // key.
            if (stanzas.none { it.tag == "piv-p256" }) {
                throw IllegalStateException("This file is not locked to a YubiKey, so the YubiKey cannot open it.")
            }

            onStep(YubiKeySigner.Step.Reading)
            // The whole session runs on the IO dispatcher.
            withContext(Dispatchers.IO) {
                port.open { transport ->
                    val s = Piv.Session(transport)
                    s.select()
                    val serial = s.serial()

                    // Work out which slot on this device holds the key the file is locked to.
                    val keys = Piv.preferredSlots.asSequence().mapNotNull { slot -> s.slotKey(slot) }
                    // The sequence is lazy, so slots are read in preferred order only until one
                    // matches; empty slots are skipped.
                    val hit = keys.firstOrNull { PivP256.isFor(stanzas, it.publicKey) }
                        ?: throw IllegalStateException(
                            "This YubiKey ($serial) does not hold the key this file is locked to.",
                        )

                    // The PIN is only sent after a matching slot is found, never to a key that
                    // cannot open the file.
                    s.verifyPin(pin)
                    // The chip has to be touched to perform the agreement.
                    onStep(YubiKeySigner.Step.Touch)

                    val fileKey = PivP256.unwrap(stanzas, hit.publicKey) { peer -> s.ecdh(hit.slot, peer) }
                        ?: throw IllegalStateException(
                            "This YubiKey does not hold the key this file is locked to.",
                        )
                    try {
                        Opened(Age.decryptWith(file) { fileKey }, serial)
                    } catch (e: Age.AgeException) {
                        throw IllegalStateException("The YubiKey answered but the file would not open: ${e.message}")
                    } finally {
                        // The file key is zeroed whether decryption succeeds or throws.
                        fileKey.fill(0)
                    }
                }
            }
        } finally {
            // The PIN is blanked here, around everything else, so a bad file, a wrong PIN or a
            // missing key still scrubs it; the caller's array is left filled with spaces.
            pin.fill(' ')
        }
    }
}
