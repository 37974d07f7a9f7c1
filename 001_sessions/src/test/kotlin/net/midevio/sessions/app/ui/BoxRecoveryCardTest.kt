/*
 * Compose UI test of BoxRecoveryCard. It shows the card for a box reported down, taps the hw
 * action twice, and checks what passes to and from the local server. The first tap only turns the
 * button into CONFIRM and sends nothing. The second posts a signed Nostr event to /api/box/action,
 * shows the call the server reports, and calls onChanged once. The event is checked with the
 * shared verified helper, and its tags must carry the action, the server IP and the challenge from
 * the status.
 */
package net.midevio.sessions.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.waitUntilExactlyOneExists
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.midevio.sessions.app.verified
import net.midevio.sessions.core.BoxStatus
import net.midevio.sessions.core.jsonBody

/** A box action on the rescue screen's box card: the first tap arms it, the second signs and sends it. */
@OptIn(ExperimentalTestApi::class)
class BoxRecoveryCardTest {
    private val host = RecoverTestHost(RecoverLocal(), Files.createTempDirectory("box").toFile())

    @AfterTest fun close() = host.close()

    @Test fun `a box action is armed on the first tap and sent on the second`() = runComposeUiTest {
        // The scripted reply lists a single call, and the card later shows that call in its result
        // line.
        host.local.answer("POST /api/box/action", """{"ok":true,"calls":[{"method":"POST","path":"/reset/203.0.113.7"}]}""")
        // The challenge ch-1 and the server IP from this status must come back in the signed
        // event's tags.
        val status = BoxStatus(Json.parseToJsonElement(
            """{"server_ip":"203.0.113.7","phase":"down","challenge":"ch-1","box_looks_healthy":false}""",
        ).jsonObject)
        // Counts onChanged calls; a single send must bump it exactly once.
        var changed = 0
        val relay = host.relay()
        setContent { BoxRecoveryCard(host, relay, status, now = 0, onChanged = { changed++ }) }

        onNodeWithTag("box-action-hw").performClick()
        onNodeWithTag("box-action-hw").assertTextEquals("CONFIRM")
        // After the first tap there is no result line and no request yet, so arming does nothing
        // on the server.
        assertEquals(0, onAllNodes(hasTestTag("box-result")).fetchSemanticsNodes().size)
        assertTrue(host.local.requests("POST /api/box/action").isEmpty())

        onNodeWithTag("box-action-hw").performClick()
        // Waits up to 10 s for the line quoting the call from the reply.
        waitUntilExactlyOneExists(hasText("Sent: POST /reset/203.0.113.7", substring = true), 10_000)
        assertEquals(1, changed)
        val sent = host.local.requests("POST /api/box/action").single()
        assertEquals("relay-tok", sent.headers["x-session-token"])
        val body = sent.jsonBody().jsonObject
        // dry_run false means the second tap sends the real action.
        assertEquals(false, body.getValue("dry_run").jsonPrimitive.content.toBoolean())
        val ev = body.getValue("event").jsonObject
        // The event's id and signature must verify, as a server would check them.
        assertTrue(verified(ev))
        assertEquals(RecoverKeys.nostrPub, ev.getValue("pubkey").jsonPrimitive.content)
        assertEquals(listOf("hw", "203.0.113.7", "ch-1"), RecoverKeys.tags(ev).let { t -> listOf(t["action"], t["server"], t["challenge"]) })
    }
}
