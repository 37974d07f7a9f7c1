/*
 * Runs the rescue list against RecoverTestHost with one host, h1. Its stick certificate is signed
 * by this identity, and the stick signs the host's ephemeral key. The grant endpoint answers
 * either accepted or refused. openHost installs these answers, shows the screen on a relay from
 * the test host and presses OPEN. Each test then checks where the screen lands and what was
 * posted.
 */
package net.midevio.sessions.app.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.waitUntilExactlyOneExists
import java.nio.file.Files
import java.security.SecureRandom
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.midevio.kit.core.NostrEvents
import net.midevio.kit.core.toHex
import net.midevio.sessions.app.verified
import net.midevio.sessions.core.StickKey
import net.midevio.sessions.core.jsonBody
import org.bouncycastle.math.ec.rfc7748.X25519

/** Rescue: a server booted from a verified stick is listed; OPEN signs a grant, and a granted one opens its screen. */
@OptIn(ExperimentalTestApi::class)
class RescueScreenTest {
    private val host = RecoverTestHost(RecoverLocal(), Files.createTempDirectory("rescue").toFile())
    /**
     * The hex of an X25519 public key from a random secret: the ephemeral key the stick vouches
     * for and the grant must name.
     */
    private val eph = ByteArray(32).also { X25519.generatePrivateKey(SecureRandom(), it) }
        .let { s -> ByteArray(32).also { X25519.generatePublicKey(s, 0, it, 0) } }.toHex()

    @AfterTest fun close() {
        // RescueHold is cleared before the host's scope, server and storage go.
        RescueHold.clear()
        host.close()
    }

    /** Lists one host, "h1", whose stick is certified by this identity and vouches for its [eph]; grants answer [grant]. */
    private fun ComposeUiTest.openHost(grant: String) {
        val stickSeed = ByteArray(32) { 11 }
        val cert = NostrEvents.sign(
            StickKey.unsignedCert(RecoverKeys.nostrPub, StickKey.publicHex(stickSeed), "cd".repeat(32), 1767225600),
            RecoverKeys.nostrSecret,
        )
        // The stick seed signs SIG_PREFIX followed by the ephemeral key, in the same base64
        // Ed25519 form as the published .sig files.
        val stickSig = String(RecoverKeys.sig((StickKey.SIG_PREFIX + eph).toByteArray(), stickSeed))
        host.local.answer(
            "GET /api/rescue/hosts",
            """{"hosts":[{"id":"h1","eph":"$eph","host":{"fp":"SHA256:boxfp","hostname":"box1","stick":{"cert":$cert,"sig":"$stickSig"}}}]}""",
        )
        // An answer containing true is served with 200 and anything else with 403, so one helper
        // covers both grant outcomes.
        host.local.routes["POST /api/rescue/grant"] = { mockwebserver3.MockResponse(code = if ("true" in grant) 200 else 403, body = grant) }
        val relay = host.relay()
        setContent { RescueScreen(host, wide = false, onBack = {}, rescueRelay = relay) }
        waitUntilExactlyOneExists(hasTestTag("rescue-open-h1"), 10_000)
        onNodeWithTag("rescue-open-h1").performClick()
    }

    @Test fun `a granted rescue opens the server screen`() = runComposeUiTest {
        openHost("""{"ok":true}""")
        waitUntilExactlyOneExists(hasTestTag("rescue-server"), 10_000)
        val grant = host.local.requests("POST /api/rescue/grant").single()
        // The grant is sent with the relay's relay-tok session.
        assertEquals("relay-tok", grant.headers["x-session-token"])
        val body = grant.jsonBody().jsonObject
        assertEquals("h1", body.getValue("host").jsonPrimitive.content)
        val ev = body.getValue("event").jsonObject
        // The event must verify as a Nostr signature by this identity and name the ephemeral key
        // and the host fingerprint the list showed.
        assertTrue(verified(ev))
        assertEquals(RecoverKeys.nostrPub, ev.getValue("pubkey").jsonPrimitive.content)
        assertEquals(eph to "SHA256:boxfp", RecoverKeys.tags(ev).let { it["eph"] to it["host"] })
    }

    @Test fun `a refused grant stays on the list with the reason`() = runComposeUiTest {
        openHost("""{"error":"The server's owner did not touch the key."}""")
        waitUntilExactlyOneExists(hasTestTag("rescue-problem"), 10_000)
        onNodeWithTag("rescue-problem").assertTextEquals("The server's owner did not touch the key.")
        // The refusal shows the server's error text and the server screen never appears.
        assertEquals(0, onAllNodes(hasTestTag("rescue-server")).fetchSemanticsNodes().size)
    }
}
