package net.midevio.sessions.core

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

import net.midevio.kit.core.hexToBytes
import net.midevio.kit.core.toHex

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.math.ec.rfc7748.X25519

/**
 * The end-to-end channel between this app and a rescue host, which the relay only forwards.
 *
 * Construction (the host side mirrors it with the roles swapped):
 *  - Keys are X25519 (RFC 7748). The app makes a fresh secret per grant ([newSecret]) and puts
 *    its public key ([publicHex], 64 lowercase hex) in the grant's `e2e` tag; the host's key is
 *    the `eph` it published.
 *  - `shared = X25519(appSecret, hostEph)`; an all-zero result is refused.
 *  - Two 32-byte keys come from HKDF-SHA256 (RFC 5869) with `ikm = shared`,
 *    `salt = the 32 bytes of the signed grant's event id` (so the channel is bound to that
 *    grant) and `info = label ‖ appPub ‖ hostEph`, where label is the ASCII
 *    `"seq1-rescue-e2e/1 app->host"` for the key the app seals with and
 *    `"seq1-rescue-e2e/1 host->app"` for the key it opens with.
 *  - Each message is ChaCha20-Poly1305 (RFC 8439) with a random 12-byte nonce and no
 *    associated data, sent as the JSON text `{"type":"e2e","n":<nonce>,"c":<ciphertext‖tag>}`,
 *    both standard base64.
 */
object RescueE2e {
    private const val LABEL = "seq1-rescue-e2e/1 "
    private const val KEY_BYTES = 32
    private const val NONCE_BYTES = 12

    private val rng = SecureRandom()

    /** A fresh X25519 secret. */
    fun newSecret(): ByteArray = ByteArray(X25519.SCALAR_SIZE).also { X25519.generatePrivateKey(rng, it) }

    /** The X25519 public key of [secret], as lowercase hex. */
    fun publicHex(secret: ByteArray): String = publicKey(secret).toHex()

    /**
     * The app's end of the channel to the host whose X25519 key is [hostEphHex], bound to the
     * signed grant with id [eventId] (64 hex).
     */
    fun appChannel(secret: ByteArray, hostEphHex: String, eventId: String): Channel {
        val appPub = publicKey(secret)
        val hostPub = hexToBytes(hostEphHex)
        require(hostPub.size == X25519.POINT_SIZE) { "eph is not 32 bytes of hex" }
        val shared = ByteArray(X25519.POINT_SIZE)
        // calculateAgreement is false when the result is all zeros (a low-order host key).
        check(X25519.calculateAgreement(secret, 0, hostPub, 0, shared, 0)) { "The host key is unusable." }
        val salt = hexToBytes(eventId)
        val send = hkdf(shared, salt, "${LABEL}app->host", appPub, hostPub)
        val recv = hkdf(shared, salt, "${LABEL}host->app", appPub, hostPub)
        shared.fill(0)
        return Channel(send, recv)
    }

    private fun publicKey(secret: ByteArray): ByteArray =
        ByteArray(X25519.POINT_SIZE).also { X25519.scalarMultBase(secret, 0, it, 0) }

    private fun hkdf(ikm: ByteArray, salt: ByteArray, label: String, appPub: ByteArray, hostPub: ByteArray): ByteArray {
        val info = label.toByteArray(Charsets.US_ASCII) + appPub + hostPub
        val gen = HKDFBytesGenerator(SHA256Digest())
        gen.init(HKDFParameters(ikm, salt, info))
        return ByteArray(KEY_BYTES).also { gen.generateBytes(it, 0, it.size) }
    }

    /** One open channel: seals what the app sends, opens what the host sends. */
    class Channel internal constructor(private val sendKey: ByteArray, private val recvKey: ByteArray) {
        @Volatile private var closed = false

        /** [plain] as the envelope's JSON text, or null once the channel is closed. */
        fun seal(plain: ByteArray): String? {
            if (closed) return null
            val nonce = ByteArray(NONCE_BYTES).also { rng.nextBytes(it) }
            val sealed = cipher(Cipher.ENCRYPT_MODE, sendKey, nonce).doFinal(plain)
            val b64 = Base64.getEncoder()
            return buildJsonObject {
                put("type", "e2e")
                put("n", b64.encodeToString(nonce))
                put("c", b64.encodeToString(sealed))
            }.toString()
        }

        /**
         * The plaintext of an envelope from the host, or null when it is not an envelope, does
         * not authenticate, or the channel is closed.
         */
        fun open(envelope: JsonObject): ByteArray? {
            if (closed) return null
            return runCatching {
                val b64 = Base64.getDecoder()
                val nonce = b64.decode((envelope["n"] as JsonPrimitive).contentOrNull!!)
                val sealed = b64.decode((envelope["c"] as JsonPrimitive).contentOrNull!!)
                cipher(Cipher.DECRYPT_MODE, recvKey, nonce).doFinal(sealed)
            }.getOrNull()
        }

        /** Wipes both keys; the channel seals and opens nothing after this. */
        fun close() {
            closed = true
            sendKey.fill(0)
            recvKey.fill(0)
        }

        private fun cipher(mode: Int, key: ByteArray, nonce: ByteArray): Cipher =
            Cipher.getInstance("ChaCha20-Poly1305").apply {
                init(mode, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(nonce))
            }
    }
}
