/*
 * Tests the chat outbox against the local test server. An enqueued message is posted to the send
 * route by a delivery pass that runs on the host's app scope. It stays in the stored queue, with
 * an accepted time, until the session's record confirms its id, and is then gone from both storage
 * and the in-memory items. A second case scripts a 500 and then a 410 reply: the transport failure
 * keeps the item for another pass, while the refusal drops it and sets a toast. Each test builds a
 * fresh host with an identity, installed as the platform, and closes it afterwards.
 */
package net.midevio.sessions.app

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.midevio.sessions.app.voice.VoiceActions
import net.midevio.sessions.core.jsonBody

class ChatOutboxTest {
    /**
     * Installing on construction makes ChatOutbox and its delivery pass talk to this server.
     * hasIdentity is set before any enqueue runs.
     */
    private val host = LocalServerHost().install().apply { hasIdentity = true }
    /**
     * The key uses the same shape Routes matches on: the method, a space, then the encoded path.
     */
    private val send = "POST /api/session-chat-send"

    /**
     * Cancels the app scope, stops the server and deletes the temp home, so no queued item carries
     * over into another test.
     */
    @AfterTest fun close() = host.close()

    /** Waits for the delivery pass the enqueue started. */
    private suspend fun settle() = host.appScope.coroutineContext.job.children.toList().joinAll()

    /**
     * There is only one reply, and Routes repeats the last reply, so an extra pass would get the
     * same accepted answer.
     */
    @Test fun `a queued message is handed to the relay and leaves the queue once the session's record confirms it`() = runBlocking {
        host.routes.on(send, 200 to """{"queued":true,"state":"queued"}""")
        // generation 7 must reach the request body as the string "7", as the check below reads it.
        ChatOutbox.enqueue("claude3", "hello", generation = 7)
        settle()

        // single() also asserts that the pass posted exactly once.
        val sent = host.routes.hits(send).single()
        // "tok" is what LocalServerHost.token() returns, so this checks the header carries the
        // host's token.
        assertEquals("tok", sent.headers["x-session-token"])
        val body = sent.jsonBody().jsonObject
        // The body's client_id must equal the stored item's id; that ties the server request to
        // the local record.
        val queued = ChatOutbox.load().single()
        assertEquals(listOf("claude3", "hello", queued.id, "queued", "7"),
            listOf("session", "text", "client_id", "delivery", "generation").map { body[it]!!.jsonPrimitive.content })
        // The relay's queued reply sets acceptedAt, yet the item stays in the queue until it is
        // confirmed.
        assertNotNull(queued.acceptedAt)

        // Confirmations are matched as "dana-" plus the item id. The unrelated entry must leave
        // the queue alone, while the matching one empties it.
        ChatOutbox.confirmed(listOf("dana-other", "dana-${queued.id}"))
        assertEquals(emptyList(), ChatOutbox.load())
        // Both the persisted list and the StateFlow are checked, so neither can lag behind the
        // other.
        assertEquals(emptyList(), ChatOutbox.items.value)
    }

    @Test fun `a failed send stays queued for the next pass, a refused one is dropped and the user told`() = runBlocking {
        // The first pass gets 500. Every later pass gets 410, because the last reply repeats.
        host.routes.on(send, 500 to "relay down", 410 to """{"error":"gone"}""")
        ChatOutbox.enqueue("claude3", "hello")
        settle()

        val kept = ChatOutbox.load().single()
        // acceptedAt stays null because the relay never took the message, and lastError holds the
        // line the user sees.
        assertNull(kept.acceptedAt)
        assertEquals("Waiting to send…", kept.lastError)

        // This second pass, called directly, meets the 410. The test expects deliver() to return
        // false and the item to be dropped.
        assertFalse(ChatOutbox.deliver())
        // Two hits in total, one per pass, so the kept item was retried exactly once.
        assertEquals(2, host.routes.hits(send).size)
        assertEquals(emptyList(), ChatOutbox.load())
        // The toast names the session and gives the reason for the refusal.
        assertEquals("Not sent to claude3: that session was relaunched", VoiceActions.toast.value)
    }
}
