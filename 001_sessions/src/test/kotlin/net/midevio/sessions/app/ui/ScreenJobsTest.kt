/*
 * Drives three screens against a local server host and checks the JSON each one sends. Each test
 * registers canned answers on the shared routes table and renders a screen bound to one
 * SessionsViewModel. It then clicks through the screen and reads the recorded request with the
 * body helper. That helper waits, because the screen's coroutines post asynchronously. The view
 * model lives in its own ViewModelStore so the teardown can clear it before the host is closed.
 */
package net.midevio.sessions.app.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.lifecycle.ViewModelStore
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.JsonElement
import net.midevio.sessions.app.LocalServerHost
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.json
import net.midevio.sessions.core.jsonBody

@OptIn(ExperimentalTestApi::class)
class ScreenJobsTest {
    private val host = LocalServerHost().install()
    private val routes = host.routes
    private val store = ViewModelStore()
    private val vm = store.getOrPut("vm") { SessionsViewModel(host) }

    /**
     * Clearing the store clears the view model, which cancels its viewModelScope, so its work
     * stops while the host it talks to is still open.
     */
    @AfterTest fun close() {
        store.clear()
        host.close()
    }

    /** The body of the [n]th request to [route], once it has come (the screen's coroutines run meanwhile). */
    private fun ComposeUiTest.body(route: String, n: Int = 1): JsonElement {
        // n counts from 1. With n = 2 this waits until two hits are recorded and returns the
        // second. If fewer arrive within ten seconds, waitUntil throws.
        waitUntil(timeoutMillis = 10_000) { routes.hits(route).size >= n }
        return routes.hits(route)[n - 1].jsonBody()
    }

    @Test fun `a gate answer posts the picked choice`() = runComposeUiTest {
        // GatesStore is a shared object, not part of vm, so it is reset first and state from an
        // earlier test cannot leak in.
        GatesStore.set(null)
        routes.on("GET /api/gates", 200 to """{"gates":[{"id":"g1","system_label":"Mail","question":"Send the reply?",
            "options":[{"label":"Send","id":"o1"},{"label":"Hold"}]}]}""")
        routes.on("POST /api/gates/answer", 200 to """{"ok":true,"status":"sent"}""")
        setContent { GatesScreen(vm, wide = false, focus = "g1", onClose = {}) }
        waitUntilAtLeastOneExists(hasText("Send"), 10_000)
        // Text matching is case-sensitive by default, so "Send" picks the option and "SEND" hits
        // the submit button. The body then carries that option's id, o1.
        onNodeWithText("Send").performClick()
        onNodeWithText("SEND").performClick()
        assertEquals(json.parseToJsonElement("""{"id":"g1","label":"Send","other":null,"dismiss":false,"option_id":"o1"}"""),
            body("POST /api/gates/answer"))
    }

    @Test fun `setting a pool's round minutes patches the pool`() = runComposeUiTest {
        routes.on("GET /api/queues", 200 to """{"pools":[{"pool":"fast","round_minutes":15}]}""")
        routes.on("PATCH /api/queues", 200 to """{"pools":[{"pool":"fast","round_minutes":30}]}""")
        setContent { QueuesScreen(vm, wide = false, onDone = {}) }
        // The GET reports 15 minutes and the PATCH reply reports 30, so the later wait for "ROUND
        // 30m" shows the screen takes its state from the PATCH answer.
        waitUntilAtLeastOneExists(hasText("ROUND 15m"), 10_000)
        onNodeWithContentDescription("set fast round timer").performClick()
        onNodeWithContentDescription("set fast round to 30 minutes").performClick()
        assertEquals(json.parseToJsonElement("""{"pool":"fast","round_minutes":30}"""), body("PATCH /api/queues"))
        waitUntilAtLeastOneExists(hasText("ROUND 30m"), 10_000)
    }

    @Test fun `an account action posts its name`() = runComposeUiTest {
        routes.on("GET /api/account-mgr/state", 200 to """{"currentModel":"opus"}""")
        routes.on("POST /api/account-mgr/action", 200 to "{}")
        setContent { AccountManagerScreen(vm, onClose = {}) }
        // The screen posts ensure-session as soon as it opens, with no click, so that is the first
        // hit. WAKE then makes the second hit, which carries currentModel from the state reply as
        // its model.
        assertEquals(json.parseToJsonElement("""{"action":"ensure-session"}"""), body("POST /api/account-mgr/action"))
        onNodeWithText("WAKE").performClick()
        assertEquals(json.parseToJsonElement("""{"action":"wake-all","model":"opus"}"""), body("POST /api/account-mgr/action", 2))
    }
}
