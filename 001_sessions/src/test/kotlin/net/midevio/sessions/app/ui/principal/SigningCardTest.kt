/*
 * Checks that the signing card fetches a sign request, has the host's signer sign the statement,
 * and submits the event. The routes serve the request with a status held in a local variable. It
 * flips to signed only when a submitted event verifies, is by the host key and has exactly the
 * statement as content. The second test swaps TestHost.sign for a signer that corrupts the
 * signature. It shows the card checks the event itself and sends nothing when the check fails.
 */
package net.midevio.sessions.app.ui.principal

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.midevio.sessions.app.ui.SigningCard
import net.midevio.sessions.app.verified
import net.midevio.sessions.core.SignStatement
import net.midevio.sessions.core.localServer

@OptIn(ExperimentalTestApi::class)
class SigningCardTest {
    private val server = localServer()
    private val host = TestHost(server)
    private val id = "0b9e6c1e-3f1a-4c55-9d2e-7a1f0c2b4d6e"
    private val words = "I approve moving the backups to the new box."

    init {
        // The stand-in keeps the request pending until a signed event that verifies, by the
        // signed-in key, over these words comes back.
        var status = "pending"
        server.routes { r ->
            val request = { """{"request":{"id":"$id","title":"Move backups","statement":"$words",
                "statement_sha256":"${SignStatement.sha256Hex(words.toByteArray())}","status":"$status",
                "signer":${if (status == "signed") "\"amber\"" else "null"}}}""" }
            when (r.line) {
                "GET /api/sign/requests/$id" -> ok(request())
                "POST /api/sign/requests/$id/sign" -> {
                    val event = Json.parseToJsonElement(r.json()["event"]!!.jsonPrimitive.content).jsonObject
                    // All three must hold; an event signed by another key, or over other words, is
                    // refused with 400 and the status stays pending.
                    val good = verified(event) && event["pubkey"]!!.jsonPrimitive.content == host.key.pubkey &&
                        event["content"]!!.jsonPrimitive.content == words
                    if (!good) ok("""{"error":"bad_signature"}""", 400)
                    else { status = "signed"; ok(request()) }
                }
                else -> null
            }
        }
    }

    @AfterTest fun close() = server.close()

    @Test fun `a request is fetched, signed with the paired signer and submitted`() = runComposeUiTest {
        setContent { SigningCard(id, app = host) }
        awaitTag("sign-amber")
        onNodeWithTag("sign-statement").assertTextEquals(words)
        onNodeWithTag("sign-amber").performClick()
        awaitTag("sign-closed")
        onNodeWithTag("sign-closed").assertTextEquals("Signed with Amber. Checked by the server.")
        // The first two recorded requests were the GET and then the sign POST, in that order.
        assertEquals(listOf("GET /api/sign/requests/$id", "POST /api/sign/requests/$id/sign"),
            List(2) { server.takeRequest().line })
    }

    @Test fun `a signature that does not verify is refused by the card and never sent`() = runComposeUiTest {
        // The signer answers with the right event but another signature.
        host.sign = { host.key.signEvent(it).replace(Regex(""""sig":"(.)""")) { m ->
            """"sig":"${if (m.groupValues[1] == "0") "1" else "0"}""" } }
        setContent { SigningCard(id, app = host) }
        awaitTag("sign-amber")
        onNodeWithTag("sign-amber").performClick()
        awaitTag("sign-failed")
        onNodeWithTag("sign-failed").assertTextEquals("The signature from the signer does not verify.")
        // Only the initial GET reached the server.
        assertEquals(1, server.requestCount) // the GET only
    }
}
