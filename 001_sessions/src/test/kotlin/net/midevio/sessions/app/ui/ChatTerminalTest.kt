/*
 * Compose UI tests for the chat and terminal views, run through RootRig, which answers each API
 * path from a map of handlers and records requests. One chat test sends text through the composer
 * and checks the outbox post and the pending item. The other reacts to a message with a
 * right-click and checks the reaction posts. The terminal test feeds a base64 screen over a web
 * socket and checks that a bar key goes back as a keys message.
 */
package net.midevio.sessions.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.v2.runComposeUiTest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.midevio.sessions.app.ChatOutbox
import net.midevio.sessions.core.jsonBody

@OptIn(ExperimentalTestApi::class)
class ChatTerminalTest {
    /**
     * Only the send and outbox routes are answered here.
     */
    @Test fun `the chat view sends its composer text through the outbox, and shows it pending`() = RootRig(mapOf(
        "/api/session-chat-send" to { _ -> okJson("""{"queued":true,"state":"queued"}""") },
        "/api/session-chat-outbox" to { _ -> okJson("""{}""") },
    )).use { rig -> with(rig) {
        runComposeUiTest {
            setContent { ChatView(vm, "claude1", false, {}) }
            // The composer is the only node with a set-text action.
            onNode(hasSetTextAction()).performTextInput("ship it")
            onNodeWithContentDescription("Send").performClick()
            val sent = request("POST", "/api/session-chat-send").jsonBody().jsonObject
            assertEquals(listOf("claude1", "ship it", "queued"), listOf("session", "text", "delivery").map { sent[it]!!.jsonPrimitive.content })
            // client_id equals the id of the single outbox item, so the view sends through
            // ChatOutbox.
            assertEquals(sent["client_id"]!!.jsonPrimitive.content, ChatOutbox.items.value.single().id)
            // The sent text appears in the view while it is still pending.
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("ship it", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            onNode(hasSetTextAction()).assert(hasText(""))
        }
    } }

    @Test fun `a right-click on a message offers the reactions, a pick posts it with the message's id and excerpt, and down then replaces up`() = RootRig(mapOf(
        "/api/session-chat-stream" to { _ -> okJson("data: " + """{"id":"m1","direction":"to_kyle","text":"Build is green,\n  shipping   now","created_at":1}""" + "\n\n") },
    )).use { rig -> with(rig) {
        runComposeUiTest {
            setContent { ChatView(vm, "claude1", false, {}) }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Build is green", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            // Both reactions are picked in turn on the same message, each after its own
            // right-click.
            for (emoji in listOf("👍", "👎")) {
                onNodeWithText("Build is green", substring = true).performMouseInput { rightClick() }
                onNodeWithText(emoji).performClick()
            }
            // Waits until both reaction posts have arrived.
            waitUntil(timeoutMillis = 10_000) { requests.count { it.url.encodedPath == "/api/session-chat-react" } == 2 }
            val posts = requests.filter { it.url.encodedPath == "/api/session-chat-react" }.map { it.jsonBody().jsonObject }
            assertEquals(listOf("👍", "👎"), posts.map { it["emoji"]!!.jsonPrimitive.content })
            // No post carries "remove", so switching from up to down is a new post only.
            assertTrue(posts.none { "remove" in it })
            // The excerpt collapses whitespace: "Build is green,\n  shipping   now" becomes "Build
            // is green, shipping now".
            posts.forEach { p -> assertEquals(listOf("claude1", "m1", "Build is green, shipping now"), listOf("session", "message_id", "excerpt").map { p[it]!!.jsonPrimitive.content }) }
            onNodeWithText("👎").assertExists()
            // Only down remains shown once it has replaced up.
            onAllNodesWithText("👍").assertCountEquals(0)
        }
    } }

    @Test fun `the terminal view draws the socket's screen and sends a bar key over it`() {
        val received = CopyOnWriteArrayList<String>()
        // The screen text is base64-encoded, the form the init message's data field takes.
        val screen = Base64.getEncoder().encodeToString("$ make\nbuild ok\n".toByteArray())
        RootRig(mapOf(
            "/api/terminal-token" to { _ -> okJson("""{"token":"tt"}""") },
            "/api/terminal/ws" to { _ -> socketSending(listOf("""{"type":"init","data":"$screen"}"""), received::add) },
        )).use { rig -> with(rig) {
            runComposeUiTest {
                setContent { TerminalView(vm, "build1", false, {}) }
                waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("build ok", substring = true)).fetchSemanticsNodes().isNotEmpty() }
                // The token from the terminal-token route is carried in the socket URL's query,
                // together with patch=1.
                assertEquals("/api/terminal/ws?session=build1&token=tt&patch=1", request("GET", "/api/terminal/ws").target)
                onNodeWithText("ESC").performClick()
                // The ESC button goes out as a keys message whose data is "Escape".
                waitUntil(timeoutMillis = 5_000) { """{"type":"keys","data":"Escape"}""" in received }
            }
        } }
    }
}
