/*
 * Adds a person through the principals screen and checks the two changes the server applied. The
 * routes accept only the owner token and turn each draft body into an unsigned event by the owner
 * key. On submit they keep the event content only when it verifies and is signed by that key, and
 * the principals list is rebuilt from those kept changes. Signing goes through TestHost, whose
 * default signer is a key held in this process, so the draft, sign and submit loop runs end to end
 * inside the test.
 */
package net.midevio.sessions.app.ui.principal

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import net.midevio.kit.core.DeviceKey
import net.midevio.kit.core.npubOf
import net.midevio.sessions.app.ui.PrincipalsScreen
import net.midevio.sessions.app.verified
import net.midevio.sessions.core.localServer

@OptIn(ExperimentalTestApi::class)
class PeopleTest {
    private val server = localServer()
    private val host = TestHost(server)
    /**
     * Fixed bytes give a key that is the same on every run. Its pubkey is the one the list reports
     * for each added principal.
     */
    private val dana = DeviceKey(ByteArray(32) { 7 })
    /** The changes the stand-in accepted: the content of each signed event that verified. */
    private val applied = CopyOnWriteArrayList<JsonObject>()

    init {
        server.routes { r ->
            if (r.headers["x-session-token"] != "owner-tok") return@routes ok("{}", 401)
            when (r.line) {
                "GET /api/principals" -> ok("""{"compartments":["client/boldthings"],"principals":[${
                    applied.filter { it["action"]!!.jsonPrimitive.content == "principal" }.joinToString {
                        """{"pubkey":"${dana.pubkey}","npub":"${it["npub"]!!.jsonPrimitive.content}",
                        "label":${it["label"]},"role":${it["role"]},"grants":[]}"""
                    }}]}""")
                // The draft comes back as an unsigned event by the owner, carrying the change.
                "POST /api/principals/draft" -> ok(buildJsonObject {
                    // The request body is copied verbatim into content, so whatever change the
                    // screen drafted is exactly what the owner key signs.
                    put("unsigned_event", buildJsonObject {
                        put("pubkey", host.key.pubkey); put("created_at", System.currentTimeMillis() / 1000)
                        put("kind", 30_078); put("tags", JsonArray(emptyList())); put("content", r.body!!.utf8())
                    })
                }.toString())
                "POST /api/principals/events" -> {
                    // The event arrives as a JSON string inside the body, so it is parsed a second
                    // time to reach its fields.
                    val event = Json.parseToJsonElement(r.json()["event"]!!.jsonPrimitive.content).jsonObject
                    if (!verified(event) || event["pubkey"]!!.jsonPrimitive.content != host.key.pubkey) ok("{}", 400)
                    else { applied += Json.parseToJsonElement(event["content"]!!.jsonPrimitive.content).jsonObject; ok() }
                }
                else -> null
            }
        }
    }

    @AfterTest fun close() = server.close()

    @Test fun `a person is added through draft, the owner's signature and submit`() = runComposeUiTest {
        setContent { PrincipalsScreen(host, wide = true) {} }
        awaitText("0 people · 0 active")
        onNodeWithTag("people-add").performClick()
        // The npub is typed with spaces around it, yet the applied change carries it bare, so the
        // screen trims it.
        onNodeWithTag("principals-add-npub").performTextInput(" ${npubOf(dana.pubkey)} ")
        onNodeWithTag("principals-add-label").performTextInput("Dana")
        onNodeWithTag("people-area-client/boldthings").performScrollTo().performClick()
        onNodeWithTag("people-save").performScrollTo().performClick()
        awaitTag("person-${dana.pubkey}")

        val npub = npubOf(dana.pubkey)
        // Two events in order: the principal first, then its grant. Role employee, not dormant and
        // 90 days appear although the test set none of them; the only area is the one clicked.
        assertEquals(listOf(
            """{"action":"principal","npub":"$npub","role":"employee","label":"Dana"}""",
            """{"action":"grant","npub":"$npub","role":"employee","dormant":false,"days":90,"compartments":["client/boldthings"]}""",
        ), applied.map { it.toString() })
    }
}
