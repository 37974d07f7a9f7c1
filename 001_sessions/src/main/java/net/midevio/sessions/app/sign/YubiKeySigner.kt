package net.midevio.sessions.app.sign

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.midevio.sessions.core.Piv
import net.midevio.sessions.core.SignRequest
import net.midevio.sessions.core.SignStatement
import net.midevio.sessions.core.SignerKey
import java.util.Locale

/**
 * The whole YubiKey-sign flow behind one call, reporting its progress as steps.
 *
 *  1. Read the key's identity (serial + public key) from the piv applet.
 *  2. If Sessions has not seen this exact key, have Amber certify an enrolment event built from
 *     the key, its serial and the signed-in identity.
 *  3. Verify the PIN, sign the enrolment proof if one is needed, and sign the statement digest.
 *  4. Enrol the key, then submit the signature.
 */
class YubiKeySigner(
    private val port: YubiKeyPort,
    /** Keys Sessions has already accepted for this account. */
    private val signers: suspend () -> List<SignerKey>,
    /** Ask Amber to certify an event; returns the signed event json. */
    private val amberSign: suspend (unsignedEventJson: String) -> String,
    private val enrol: suspend (eventJson: String, proof: ByteArray) -> Unit,
    private val submit: suspend (requestId: String, keyHex: String, signature: ByteArray) -> SignRequest,
    private val identityPubkey: () -> String?,
) {
    sealed interface Step {
        data object Reading : Step
        data object Linking : Step
        data object Touch : Step
        data object Sending : Step
    }

    data class Result(val request: SignRequest, val serial: Long, val linkedNow: Boolean)

    /**
     * @param pin cleared once the key has signed
     */
    suspend fun sign(request: SignRequest, pin: CharArray, onStep: (Step) -> Unit = {}): Result {
        // An invalid request fails here, before the reader or PIN is used.
        SignStatement.check(request)
        onStep(Step.Reading)
        val (serial, key) = withContext(Dispatchers.IO) {
            port.open { transport ->
                val session = Piv.Session(transport)
                session.select()
                val serial = session.serial()
                val key = session.preferredSlot()
                    ?: error("This YubiKey holds no signing key (P-256) yet, so it cannot sign.")
                serial to key
            }
        }
        // Hex case may differ between the stored key and the read one.
        val known = signers().any { it.pubkey.equals(key.publicKeyHex, ignoreCase = true) }

        var certificate: String? = null
        if (!known) {
            onStep(Step.Linking)
            val identity = identityPubkey()
                ?: error("Sign in to Sessions first, so the YubiKey can be linked to your key.")
            certificate = amberSign(SignStatement.certificateEvent(key, serial, identity))
        }

        onStep(Step.Touch)
        // The key is opened a second time because the Amber dialog sits between the two sessions,
        // so the first connection is not kept open across it.
        val (enrolProof, signature) = withContext(Dispatchers.IO) {
            port.open { transport ->
                val session = Piv.Session(transport)
                session.select()
                // the key must still be the one that was read before the dialogs
                check(session.serial() == serial) { "A different YubiKey was plugged in. Try again." }
                session.verifyPin(pin)
                // The proof signs the id of the Amber-certified event, tying enrolment to that
                // exact event; a missing id stops the flow before the statement is signed.
                val proof = certificate?.let { event ->
                    val id = ((Json.parseToJsonElement(event) as? JsonObject)?.get("id") as? JsonPrimitive)
                        ?.content
                        ?: error("Amber returned no certificate.")
                    session.sign(key.slot, SignStatement.enrolDigest(id))
                }
                proof to session.sign(
                    key.slot,
                    SignStatement.digest(request.id, request.statement_sha256.lowercase(Locale.ROOT)),
                )
            }
        }
        pin.fill(' ')

        onStep(Step.Sending)
        // Enrolment runs before submit, so Sessions already holds the key when the signature
        // arrives; a key that was already known skips this.
        certificate?.let { event -> enrolProof?.let { proof -> enrol(event, proof) } }
        val submitted = submit(request.id, key.publicKeyHex, signature)
        return Result(submitted, serial, linkedNow = certificate != null)
    }
}
