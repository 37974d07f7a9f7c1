/*
 * Checks that tapping an unread notification posts a read request for its id, and that the header
 * count and the shared NotesStore then follow the server's reply. RootRig answers both routes by
 * path, and any other path gets {}.
 */
package net.midevio.sessions.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import net.midevio.sessions.core.jsonBody

@OptIn(ExperimentalTestApi::class)
class NotificationsScreenTest {
    /**
     * The list reports unread 2 and the read route answers unread 1, so the header can only move
     * from 2 NEW to 1 NEW by taking the server's reply.
     */
    @Test fun `a tap on an unread note marks it read on the server and the count follows`() = RootRig(mapOf(
        "/api/notifications" to { _ -> okJson("""{"unread":2,"notifications":[
            {"id":"n1","source":"ci","title":"Build failed","level":"error"},
            {"id":"n2","source":"mail","title":"New mail"}]}""") },
        "/api/notifications/read" to { _ -> okJson("""{"ok":true,"changed":1,"unread":1}""") },
    )).use { rig -> with(rig) {
        runComposeUiTest {
            setContent { NotificationsScreen(vm, wide = false, onClose = {}) }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("NOTIFICATIONS · 2 NEW")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("note-n1").performClick()
            assertEquals(Json.parseToJsonElement("""{"ids":["n1"],"all":false}"""), request("POST", "/api/notifications/read").jsonBody())
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("NOTIFICATIONS · 1 NEW")).fetchSemanticsNodes().isNotEmpty() }
            // Only n1 was tapped, so only the first note is read afterwards.
            assertEquals(listOf(true, false), NotesStore.notes.value!!.map { it.read })
        }
    } }
}
