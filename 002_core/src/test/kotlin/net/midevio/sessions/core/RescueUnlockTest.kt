/*
 * Drives a TerminalSession over a rescue channel while a local mock server plays the host. The
 * test rebuilds the host's end itself: an X25519 agreement with the app's RescueE2e key, one HKDF
 * key per direction and ChaCha20-Poly1305 envelopes. It checks that only sealed frames reach the
 * screen and that the first sealed unlock request, carrying a real age file, is kept. A later one
 * whose payload is not age leaves it in place, and input leaves only sealed.
 */
package net.midevio.sessions.core

import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.midevio.kit.core.Age
import net.midevio.kit.core.Bech32
import net.midevio.kit.core.hexToBytes
import net.midevio.kit.core.toHex
import org.bouncycastle.math.ec.rfc7748.X25519

/** A rescue terminal over the end-to-end channel, with a disk-unlock request carrying an age file. */
class RescueUnlockTest {
    private val server = localServer()
    private val rng = SecureRandom()

    @AfterTest fun close() = server.close()

    /**
     * A fresh X25519 private key paired with its public key.
     */
    private fun x25519Pair() = ByteArray(32).also { X25519.generatePrivateKey(rng, it) }
        .let { it to ByteArray(32).also { pub -> X25519.generatePublicKey(it, 0, pub, 0) } }

    @Test fun `a sealed unlock request brings an age file the identity opens, and input goes sealed`() = runBlocking {
        // The host's side of the channel, built from RescueE2e's documented construction.
        val (hostSecret, hostPub) = x25519Pair()
        val appSecret = RescueE2e.newSecret()
        val appPub = hexToBytes(RescueE2e.publicHex(appSecret))
        // 64 hex characters, so 32 bytes; used as the HKDF salt, so appChannel and the host side
        // must share it.
        val eventId = "5e".repeat(32)
        val channel = RescueE2e.appChannel(appSecret, hostPub.toHex(), eventId)
        val shared = ByteArray(32).also { X25519.calculateAgreement(hostSecret, 0, appPub, 0, it, 0) }
        // The info names the direction and then both public keys, so each direction has its own
        // key and a frame sealed one way cannot open the other.
        fun key(dir: String) = hkdf(shared, hexToBytes(eventId), "seq1-rescue-e2e/1 $dir".toByteArray() + appPub + hostPub)
        fun seal(inner: String): String {
            // A fresh 12-byte nonce for each frame, carried in n beside the ciphertext c.
            val n = ByteArray(12).also(rng::nextBytes)
            return """{"type":"e2e","n":"${b64(n)}","c":"${b64(chacha(true, key("host->app"), n, inner.toByteArray()))}"}"""
        }
        fun open(envelope: String): String {
            val o = json.parseToJsonElement(envelope).jsonObject
            val (n, c) = listOf("n", "c").map { Base64.getDecoder().decode(o[it]!!.jsonPrimitive.content) }
            return String(chacha(false, key("app->host"), n, c))
        }

        val (idSecret, recipient) = x25519Pair()
        val identity = Bech32.encode("age-secret-key-", idSecret).uppercase()
        val ageFile = ageEncrypt("correct horse".toByteArray(), recipient)
        val sent = LinkedBlockingQueue<String>()
        server.answer(200, """{"token":"t","snapshot":"plaintext snapshot"}""")
        // In order: a plaintext init, a sealed unlock request with a real age file, a sealed one
        // whose payload is not age, and a sealed init meant to become the screen.
        server.socket(listOf(
            """{"type":"init","data":"${b64("plaintext frame".toByteArray())}"}""",
            seal("""{"type":"unlock_request","hostname":"box1","device":"/dev/md2","sealed":"${b64(ageFile)}"}"""),
            seal("""{"type":"unlock_request","hostname":"evil","device":"x","sealed":"${b64("not age".toByteArray())}"}"""),
            seal("""{"type":"init","data":"${b64("rescue# ".toByteArray())}"}"""),
        ), sent::add)

        val term = TerminalSession(server.api(), "host1", channel)
        val (screen, input) = withTimeout(10_000) {
            // Submitting on the first screen and waiting up to 5 s for what the socket receives
            // ties the input check to a live channel.
            term.screens().map { it to term.submit("ls").let { sent.poll(5, TimeUnit.SECONDS) } }.first()
        }
        assertEquals("rescue# ", screen) // the plaintext snapshot and frame are not shown
        assertEquals("""{"type":"raw","data":"ls"}""", open(input!!))
        val unlock = term.unlockRequest.value!!
        assertEquals("box1" to "/dev/md2", unlock.hostname to unlock.device)
        // Opening the age file with the identity for its recipient shows it arrived intact.
        assertEquals("correct horse", String(Age.decrypt(unlock.sealed!!, identity)))
        // with the socket down, input is refused rather than sent in plaintext by REST
        assertFailsWith<IllegalStateException> { term.submit("ls") }
        // Just the token call and the socket upgrade; the refused submit made no request.
        assertEquals(2, server.requestCount)
    }
}
