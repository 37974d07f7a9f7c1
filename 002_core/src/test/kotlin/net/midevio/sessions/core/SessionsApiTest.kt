/*
 * Runs SessionsApi against a local mock server that answers from a queue in order. Each test
 * enqueues responses first, makes its calls, then takes the recorded requests back to check
 * method, path, headers and body. It covers decoding past unknown fields, the ApiException status
 * helpers, spawn's retry rules, launch's spawn-then-inject sequence, and the server-sent chat
 * stream under a slow collector and under cancel.
 */
package net.midevio.sessions.core

import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import mockwebserver3.MockResponse
import mockwebserver3.QueueDispatcher
import net.midevio.kit.core.ApiException

class SessionsApiTest {
    private val server = localServer()
    private val api = server.api()

    @AfterTest fun close() = server.close()

    @Test fun `calls reach the server with token, method, path and body, and answers decode`() = runBlocking {
        server.answer(200, """{"sessions":[{"name":"claude3","generation":7,"extra":1}]}""")
        server.answer(200, """{"token":"tt"}""")
        server.answer(200)
        val sessions = api.listSessions()
        val token = api.terminalToken("s1")
        api.inject("s1", "hi", paste = true)

        assertEquals(listOf("claude3"), sessions.map { it.name })
        assertEquals(7L, sessions[0].generation)
        // The token answer lacks the second field, which decodes as an empty string.
        assertEquals(TerminalToken("tt", ""), token)
        val requests = List(3) { server.takeRequest() }
        assertEquals(listOf("GET /api/sessions", "POST /api/terminal-token", "PATCH /api/sessions"),
            requests.map { "${it.method} ${it.url.encodedPath}" })
        // The provider from api() returns tok, and each call sends it in this header.
        assertTrue(requests.all { it.headers["x-session-token"] == "tok" })
        assertEquals(json.parseToJsonElement("""{"session":"s1"}"""), requests[1].jsonBody())
        assertEquals(json.parseToJsonElement("""{"session":"s1","text":"hi","paste":true}"""), requests[2].jsonBody())
    }

    @Test fun `error statuses are read as gone or not running`() = runBlocking {
        server.answer(404, """{"error":"no such session"}""")
        server.answer(409, """{"error":"not_running"}""")
        val gone = assertFailsWith<ApiException> { api.kill("s1") }
        val stopped = assertFailsWith<ApiException> { api.sendKey("s1", "Enter") }
        assertTrue(gone.isSessionGone())
        assertFalse(gone.isNotRunning())
        assertTrue(stopped.isNotRunning())
        assertFalse(stopped.isSessionGone())
    }

    @Test fun `spawn retries transient statuses and a later 409 with the same rid, but not a first 409`() = runBlocking {
        server.answer(409)
        // A 409 on the first try is final: one request only, and the status comes back on the
        // exception.
        assertEquals(409, assertFailsWith<ApiException> { api.spawn("opus", retryDelayMs = { 0 }) }.status)
        assertEquals(1, server.requestCount)
        server.takeRequest()

        server.answer(503)
        // A 503 and then a 409 are both retried and the third try succeeds; a retry delay of 0
        // keeps the test quick.
        server.answer(409)
        server.answer(200, """{"session":"herder2"}""")
        assertEquals("herder2", api.spawn("opus", rid = "r1", retryDelayMs = { 0 }).session)
        val tries = List(3) { server.takeRequest() }
        // All three tries send the identical form body, the same rid included.
        assertTrue(tries.all { it.body!!.utf8() == "harness=claude-herder&model=opus&rid=r1" })
        // The Origin header is the server's base URL.
        assertEquals(server.url("/").toString(), tries[0].headers["Origin"])
    }

    @Test fun `launch spawns, reports the session, then injects the trimmed prompt`() = runBlocking {
        server.answer(200, """{"session":"herder5"}""")
        server.answer(200)
        var spawned: String? = null
        // onSpawned receives the session name, and launch returns the same name.
        assertEquals("herder5", api.launch("  fix it \n", null) { spawned = it })
        assertEquals("herder5", spawned)
        // A null model leaves model out of the form, but a rid is still sent.
        assertTrue(server.takeRequest().body!!.utf8().startsWith("harness=claude-herder&rid=")) // no model
        assertEquals(json.parseToJsonElement("""{"session":"herder5","text":"fix it"}"""), server.takeRequest().jsonBody())
    }

    @Test fun `the chat stream hands a slow collector every message of a burst, and a cancel ends a quiet stream`() = runBlocking {
        (server.dispatcher as QueueDispatcher).setFailFast(true)
        server.enqueue(MockResponse.Builder().body((1..200).joinToString("") {
            "data: {\"id\":\"m$it\",\"direction\":\"to_kyle\",\"text\":\"$it\",\"created_at\":$it}\n\n"
        }).build())
        // All 200 events come in one body; a 2 ms delay per item keeps the collector behind the
        // parser, and every id must still arrive in order.
        val ids = withTimeout(10_000) { api.chatMessages("s1").take(200).map { delay(2); it.id }.toList() }
        assertEquals((1..200).map { "m$it" }, ids)

        // The body is held back 10 s, so the stream is idle when cancelled; join returning within
        // 3 s shows the cancel ends the blocked read.
        server.enqueue(MockResponse.Builder().body("data: {}\n").bodyDelay(10, TimeUnit.SECONDS).build())
        val quiet = launch { api.chatMessages("s1").collect {} }
        delay(500)
        quiet.cancel()
        assertNotNull(withTimeoutOrNull(3_000) { quiet.join() })
    }
}
