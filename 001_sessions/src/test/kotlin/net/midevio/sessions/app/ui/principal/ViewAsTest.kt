/*
 * Exercises the view-as overlay: opening a look at another person, and acting as them after giving
 * a reason. The routes refuse any view-as post that lacks the owner token. They hand out a view
 * token and an act window fifteen minutes ahead. They also log the token on every principal call,
 * so the test can check that those calls use the view token. ViewAs.state is process-wide, so
 * teardown clears it.
 */
package net.midevio.sessions.app.ui.principal

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.jsonPrimitive
import net.midevio.sessions.app.ui.ViewAs
import net.midevio.sessions.app.ui.ViewAsHost
import net.midevio.sessions.core.localServer

@OptIn(ExperimentalTestApi::class)
class ViewAsTest {
    private val server = localServer()
    private val host = TestHost(server)
    private val reasons = CopyOnWriteArrayList<String>()
    private val viewCalls = CopyOnWriteArrayList<String>()

    init {
        // In seconds, 900 ahead; it serves as both the view's expiry and the end of the act
        // window.
        val until = System.currentTimeMillis() / 1000 + 900
        server.routes { r ->
            val token = r.headers["x-session-token"]
            when {
                // This is checked before the branches below, so it guards both opening and acting.
                r.line.startsWith("POST /api/view-as") && token != "owner-tok" -> ok("{}", 401)
                r.line == "POST /api/view-as" -> ok("""{"view_id":"v1","token":"view-tok","mode":"preview",
                    "label":"Dana Reyes","initials":"DR","expires_at":$until}""")
                r.line == "POST /api/view-as/v1/act" -> {
                    reasons += r.json()["reason"]!!.jsonPrimitive.content
                    ok("""{"act_until":$until}""")
                }
                // The overlay's principal screens run on the view's token.
                r.url.encodedPath.startsWith("/api/principal/") -> {
                    viewCalls += "${r.line} $token"
                    // Only the /me path gets a body; every other principal path gets an empty
                    // object.
                    ok(if (r.url.encodedPath.endsWith("/me")) """{"profile":"client","label":"Dana Reyes","role":"client",
                        "pubkey":"$DANA"}""" else "{}")
                }
                else -> null
            }
        }
    }

    @AfterTest fun close() {
        ViewAs.state.value = null
        server.close()
    }

    @Test fun `acting needs a reason of at least ten characters, then opens the act window`() = runComposeUiTest {
        ViewAs.open(host, "npub1dana")
        setContent { ViewAsHost(host) }
        onNodeWithTag("view-as-pill").performClick()
        onNodeWithTag("view-as-act").performClick()
        // "Stuck cha" is nine characters once trimmed, one short of ten. Adding the t makes ten
        // and enables confirm.
        onNodeWithTag("view-as-reason").performTextInput("  Stuck cha  ") // nine once trimmed
        onNodeWithTag("view-as-act-confirm").assertIsNotEnabled()
        onNodeWithTag("view-as-reason").performTextReplacement("  Stuck chat  ")
        onNodeWithTag("view-as-act-confirm").assertIsEnabled().performClick()
        awaitText("Acting · ", substring = true)
        waitUntil(timeoutMillis = 10_000) { viewCalls.isNotEmpty() }

        // The reason reaches the server trimmed.
        assertEquals(listOf("Stuck chat"), reasons)
        // acting is asked at the current second, which lies before the act_until the route
        // returned.
        assertTrue(ViewAs.state.value!!.acting(System.currentTimeMillis() / 1000))
        assertTrue(viewCalls.all { it.endsWith(" view-tok") }, viewCalls.toString())
    }

    @Test fun `a look at someone else shows who they are and their key`() = runComposeUiTest {
        ViewAs.open(host, "npub1dana")
        setContent { ViewAsHost(host) }
        awaitText("Dana Reyes · client")
        // The key is shown shortened, with its middle replaced by an ellipsis.
        awaitText("npub10xlxvlhemja…vqpkge6d")
    }

    private companion object {
        const val DANA = "79be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798"
    }
}
