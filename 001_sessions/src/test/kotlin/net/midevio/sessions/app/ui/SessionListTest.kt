/*
 * Streams one state frame to the session list through RootRig and checks what the list shows and
 * what editing and closing send. The rig answers the state-token and socket routes and records
 * every request. Inside the with block it also exposes vm and the request lookups, and use closes
 * it after the test.
 */
package net.midevio.sessions.app.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import net.midevio.sessions.core.jsonBody

@OptIn(ExperimentalTestApi::class)
class SessionListTest {
    /**
     * Three sessions and one label: claude2 should appear as "Docs pass", and account-mgr should
     * not appear at all.
     */
    private val frame = """{"type":"state","sessions":[{"name":"claude1"},{"name":"claude2"},{"name":"account-mgr"}],
        "labels":{"claude2":"Docs pass"}}"""

    @Test fun `the list shows the streamed sessions, Done renames (Escape does not), and a held CLOSE kills`() = RootRig(mapOf(
        "/api/state-token" to { _ -> okJson("""{"token":"st"}""") },
        "/api/state/ws" to { _ -> socketSending(listOf(frame)) },
    )).use { rig -> with(rig) {
        runComposeUiTest {
            setContent { SessionList(vm, wide = false, onDictate = {}) }
            // The label only shows once the socket frame has been applied, so this is the wait for
            // the stream.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Docs pass")).fetchSemanticsNodes().isNotEmpty() }
            // The search runs in the unmerged tree, so the claude1 text node itself must carry the
            // click action.
            onNode(hasText("claude1") and hasClickAction(), useUnmergedTree = true).assertExists()
            onNodeWithText("account-mgr").assertDoesNotExist()

            // Escape drops an edit; Done sends it, trimmed, once
            onNodeWithText("Docs pass").performClick()
            onNode(hasSetTextAction()).performTextReplacement("Dropped")
            onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Escape) }
            // Clicking "Docs pass" again only finds the node because Escape left the label
            // unchanged.
            onNodeWithText("Docs pass").performClick()
            onNode(hasSetTextAction()).performTextReplacement("  Build box ")
            onNode(hasSetTextAction()).performImeAction()
            assertEquals(Json.parseToJsonElement("""{"session_name":"claude2","label":"Build box"}"""),
                request("PATCH", "/api/session-labels").jsonBody())

            // A long press on the CLOSE inside the claude1 row sends DELETE with that session's
            // name. A plain click is not what this exercises.
            onNode(hasContentDescription("CLOSE") and hasAnyAncestor(hasText("claude1"))).performTouchInput { longClick() }
            assertEquals(Json.parseToJsonElement("""{"session":"claude1"}"""), request("DELETE", "/api/sessions").jsonBody())
            assertEquals(1, requests.count { it.url.encodedPath == "/api/session-labels" })
        }
    } }
}
