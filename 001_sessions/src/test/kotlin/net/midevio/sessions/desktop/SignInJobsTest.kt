package net.midevio.sessions.desktop

import java.io.File
import java.nio.file.Files
import java.security.SecureRandom
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.fail
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import net.midevio.kit.core.AuthError
import net.midevio.kit.core.SessionToken
import net.midevio.kit.desktop.DesktopPaths
import net.midevio.kit.desktop.TokenStore
import net.midevio.stubs.NostrRelay
import net.midevio.stubs.PhoneSigner
import net.midevio.stubs.SessionsApiStandIn
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Owner sign-in and token renewal: the program's own DesktopHost (its Nip46SignIn, its TokenStore) against
 * the Sessions API stand-in, whose root is the pairing relay, and the phone signer stand-in. DesktopHost
 * takes its API base and home from env vars only, so it runs in a child JVM ([Host]) started with them.
 */
class SignInJobsTest {
    private val home = Files.createTempDirectory("signin-home").toFile()
    private val owner = PhoneSigner(newKey())
    private val api = SessionsApiStandIn(setOf(owner.pubkey), NostrRelay())
    private val server = api.start(0)
    private val port = runBlocking { server.engine.resolvedConnectors().first().port }
    private var host: Child? = null

    @AfterEach
    fun stop() {
        host?.p?.destroy()
        owner.close()
        server.stop(0, 0)
        home.deleteRecursively()
    }

    /** A key that is not an owner is refused with the AuthError the login screen shows; the owner's key signs in. */
    @Test
    fun ownerSignsInThroughThePhoneSignerAndAStrangerIsRefused() {
        val h = startHost()
        val stranger = PhoneSigner(newKey())
        try {
            stranger.pair(h.expect("LINK"))
            assertEquals(AuthError.UnauthorisedPubkey(stranger.pubkey).message, h.expect("ERROR"))
        } finally {
            stranger.close()
        }
        assertFalse(File(home, "session.json").exists())
        owner.pair(h.expect("LINK"))
        assertEquals("SignedIn(pubkey=${owner.pubkey})", h.expect("AUTH"))
        val s = stored()
        assertEquals(owner.pubkey to owner.pubkey, s.pubkey to s.pairing?.remotePubkey)
        assertEquals(owner.pubkey, api.logins.find(s.token?.token)?.pubkey, "the stored token is not one the server issued")
    }

    /** A token due for renewal is renewed by a new login signed over the stored pairing, and the new one stored. */
    @Test
    fun aDueTokenIsRenewedOverThePairing() {
        val h = startHost()
        owner.pair(h.expect("LINK"))
        h.expect("AUTH")
        val first = stored().token!!
        val now = System.currentTimeMillis() / 1000
        // Due but still valid: handed out at once, renewed in the background.
        store(first.copy(expires_at = now + 3600))
        assertEquals(first.token, h.token().token)
        val until = System.currentTimeMillis() + 20_000
        while (stored().token?.token == first.token) {
            if (System.currentTimeMillis() > until) fail("no background renewal")
            Thread.sleep(20)
        }
        val renewed = stored().token!!
        assertEquals(owner.pubkey, api.logins.find(renewed.token)?.pubkey)
        // Expired: renewed before it is handed out.
        store(renewed.copy(expires_at = now - 1))
        val fresh = h.token()
        assertNotEquals(renewed.token, fresh.token)
        assertEquals(fresh, stored().token)
        assertEquals(owner.pubkey, api.logins.find(fresh.token)?.pubkey)
    }

    private fun stored() = Json.decodeFromString(TokenStore.State.serializer(), File(home, "session.json").readText())

    private fun store(t: SessionToken) =
        File(home, "session.json").writeText(Json.encodeToString(TokenStore.State.serializer(), stored().copy(token = t)))

    private fun startHost(): Child {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), Host::class.java.name)
            .redirectErrorStream(true)
            .apply { environment() += mapOf("SEQ1_API_BASE" to "http://127.0.0.1:$port", SessionsMac.HOME_ENV to home.path) }
            .start()
        return Child(p).also { host = it }
    }

    /** The child's output, line by line; [expect] waits for the next line starting with a word. */
    class Child(val p: Process) {
        private val lines = LinkedBlockingQueue<String>()
        private val seen = mutableListOf<String>()

        init {
            thread(isDaemon = true) { p.inputStream.bufferedReader().forEachLine(lines::put) }
        }

        fun expect(word: String): String {
            while (true) {
                val line = lines.poll(30, TimeUnit.SECONDS) ?: fail("no $word line from the host; it wrote:\n" + seen.joinToString("\n"))
                seen += line
                if (line.startsWith("$word ")) return line.removePrefix("$word ")
            }
        }

        fun token(): SessionToken {
            p.outputStream.write("token\n".toByteArray())
            p.outputStream.flush()
            return Json.decodeFromString(SessionToken.serializer(), expect("TOKEN"))
        }
    }

    /**
     * The host as Main builds it: signs in through its SignInMethod until signed in, printing each pairing
     * link once it waits for the signer, and how each attempt ended; then prints host.token() for each input line.
     */
    object Host {
        @JvmStatic
        fun main(args: Array<String>) = runBlocking {
            DesktopPaths.configure(SessionsMac.APP_NAME, SessionsMac.HOME_ENV)
            val host = DesktopHost().apply { boot() }
            while (host.identityPubkey == null) {
                // SIGN IN / TRY AGAIN, pressed again while the last attempt is still closing.
                while (!host.signIn.state.value.waiting) { host.signIn.start(); delay(20) }
                println("LINK " + host.signIn.state.first { it.progress == "WAITING FOR YOUR SIGNER" }.link)
                val end = host.signIn.state.first { !it.waiting }
                println(end.error?.let { "ERROR $it" } ?: "AUTH ${host.auth.value}")
            }
            while (readlnOrNull() != null) println("TOKEN " + Json.encodeToString(SessionToken.serializer(), host.token()))
        }
    }

    private fun newKey() = ByteArray(32).also(SecureRandom()::nextBytes)
}
