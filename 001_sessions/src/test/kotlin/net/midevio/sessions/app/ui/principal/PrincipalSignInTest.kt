/*
 * Walks the first-run flow for a principal: make a key on the device, show its twelve words, check
 * three of them, then sign in twice. No routes are set here. Two queued responses answer the
 * sign-in posts in order: the first refuses with 403, and the second returns a token that expires
 * a day ahead. The text helper reads what a node displays, so the test can copy the words and
 * answer whichever positions the screen asks for.
 */
package net.midevio.sessions.app.ui.principal

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.jsonPrimitive
import net.midevio.kit.core.npubOf
import net.midevio.sessions.app.ui.PrincipalSession
import net.midevio.sessions.app.ui.PrincipalStartScreen
import net.midevio.sessions.app.verified
import net.midevio.sessions.core.localServer

@OptIn(ExperimentalTestApi::class)
class PrincipalSignInTest {
    private val server = localServer()
    private val host = TestHost(server)

    @AfterTest fun close() {
        PrincipalSession.signOut()
        server.close()
    }

    private fun ComposeUiTest.text(tag: String) =
        onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("").trim()

    @Test fun `a key made on the device is written down, checked, and signs in`() = runComposeUiTest {
        // The first try is refused as an unknown principal; the second is let in.
        server.enqueue(ok("""{"error":"not_a_principal"}""", 403))
        server.enqueue(ok("""{"token":"p-tok","expires_at":${System.currentTimeMillis() / 1000 + 86_400}}"""))
        setContent { PrincipalStartScreen(host) {} }
        onNodeWithTag("firstrun-make").performClick()
        onNodeWithTag("firstrun-show").performClick()
        val words = (1..12).map { text("firstrun-word-$it") }
        onNodeWithTag("firstrun-written").performClick()

        // A wrong word is caught before anything leaves the device.
        val asked = (0..2).map { text("firstrun-check-label-$it").removePrefix("WORD ").toInt() }
        asked.forEachIndexed { i, n -> onNodeWithTag("firstrun-check-$i").performTextInput(words[n - 1]) }
        // Overwrites the second asked word, so the check fails and the status names that word's
        // number.
        onNodeWithTag("firstrun-check-1").performTextReplacement("zzz")
        onNodeWithTag("firstrun-check-submit").performClick()
        assertTrue(text("firstrun-check-status").startsWith("Word ${asked[1]} does not match"))
        // The correct word, uppercased and padded with spaces, is accepted, so the check ignores
        // case and surrounding space.
        onNodeWithTag("firstrun-check-1").performTextReplacement(" ${words[asked[1] - 1].uppercase()} ")
        onNodeWithTag("firstrun-check-submit").performClick()

        val npub = text("firstrun-npub")
        onNodeWithTag("firstrun-signin").performClick()
        // The first post gets the 403, which the screen turns into this message; the second click
        // gets the token.
        awaitText("This key has no access here yet.", substring = true)
        onNodeWithTag("firstrun-signin").performClick()
        waitUntil(timeoutMillis = 10_000) { PrincipalSession.state.value != null }

        val active = PrincipalSession.state.value!!
        assertEquals(npub, npubOf(active.pubkey))
        assertEquals("p-tok" to "words", active.token.token to active.source)
        // takeRequest returns requests in arrival order, so both sign-in posts are checked to
        // carry a verified event by the new key.
        repeat(2) {
            val sent = server.takeRequest()
            assertEquals("POST /api/principal/session", sent.line)
            val event = sent.json()
            assertTrue(verified(event))
            assertEquals(active.pubkey, event["pubkey"]!!.jsonPrimitive.content)
        }
    }
}
