/*
 * Opens a principal chat, sends one message and waits for both it and the reply to come back over
 * the event stream. The routes demand the principal token and push one session over the state
 * socket. On each send they append the sent text and a fixed reply to the messages the stream
 * serves. The stream returns everything so far and then ends, so the thread only sees the new
 * messages after the client reconnects. PrincipalSession is process-wide, so teardown signs out
 * before the server closes.
 */
package net.midevio.sessions.app.ui.principal

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import mockwebserver3.MockResponse
import net.midevio.kit.core.SessionToken
import net.midevio.sessions.app.ui.PrincipalRoot
import net.midevio.sessions.app.ui.PrincipalSession
import net.midevio.sessions.core.localServer
import okhttp3.WebSocket
import okhttp3.WebSocketListener

@OptIn(ExperimentalTestApi::class)
class PrincipalChatTest {
    private val server = localServer()
    private val host = TestHost(server)
    /**
     * Both lists are written from the server's dispatch threads and read by the test thread, hence
     * the copy-on-write lists.
     */
    private val messages = CopyOnWriteArrayList<String>()
    private val sent = CopyOnWriteArrayList<String>()
    private val reply = "Yes: the plans are on your desk."

    init {
        server.routes { r ->
            // Every principal call must carry the principal's token, not the owner's.
            if (r.headers["x-session-token"] != "p-tok") return@routes ok("{}", 401)
            when (r.line) {
                "GET /api/principal/me" -> ok("""{"profile":"chat"}""")
                "GET /api/principal/agreement" -> ok("""{"needs_signature":false}""")
                "GET /api/principal/state/ws" -> MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                        webSocket.send("""{"type":"state","sessions":[{"name":"chat7","label":"Plans"}]}""")
                    }
                }).build()
                "POST /api/principal/chat/send" -> {
                    sent += r.body!!.utf8()
                    val now = System.currentTimeMillis() / 1000
                    // text stays a JsonElement, so interpolating it writes a quoted, escaped JSON
                    // string into the message.
                    val text = r.json()["text"]
                    messages += """{"id":"m1","direction":"from_kyle","text":$text,"created_at":$now}"""
                    messages += """{"id":"m2","direction":"to_kyle","text":"$reply","created_at":$now}"""
                    ok()
                }
                // The stream sends what the chat holds so far, then ends; the client reconnects.
                "GET /api/principal/chat/stream" -> if (r.url.queryParameter("session") != "chat7") null
                    else MockResponse.Builder().setHeader("Content-Type", "text/event-stream")
                        .body(messages.joinToString("") { "data: $it\n\n" }).build()
                else -> null
            }
        }
    }

    @AfterTest fun close() {
        PrincipalSession.signOut()
        server.close()
    }

    @Test fun `a message sent in a chat reaches the server and the reply streams back`() = runComposeUiTest {
        // The active session carries p-tok, the token the routes demand, rather than TestHost's
        // owner token; any call made with the owner token would get a 401.
        PrincipalSession.state.value = PrincipalSession.Active(
            host.key.pubkey, host.key, SessionToken("p-tok", host.key.pubkey, Long.MAX_VALUE / 2), "words")
        setContent { PrincipalRoot(host, onSignOut = {}) }
        awaitTag("chat-card-chat7")
        onNodeWithTag("chat-card-chat7").performClick()
        awaitTag("chat-thread-empty")
        onNodeWithTag("chat-thread-input").performTextInput("Are the plans ready?")
        onNodeWithTag("chat-thread-send").performClick()
        awaitText(reply)
        awaitText("Are the plans ready?")
        // Exactly one send body was recorded, holding the session and the typed text.
        assertEquals(listOf("""{"session":"chat7","text":"Are the plans ready?"}"""), sent)
    }
}
