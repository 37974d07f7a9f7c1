// Stand-in for the kit's runSocket (net.midevio.kit.core), written from its callers: one WebSocket
// connection run to its end (core/TerminalSession.kt, and ReconnectingSocket).
package net.midevio.kit.core

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Opens a WebSocket to [url], calls [onOpen] once connected and [onMessage] for each text frame (on
 * OkHttp's reader thread), and returns the close code when the socket ends (1006 when it dropped after
 * opening). A failed handshake throws. Cancelling the caller cancels the socket.
 */
suspend fun OkHttpClient.runSocket(
    url: String,
    onOpen: (WebSocket) -> Unit = {},
    onMessage: (String) -> Unit,
): Int = suspendCancellableCoroutine { cont ->
    val ws = newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
        @Volatile private var opened = false

        override fun onOpen(webSocket: WebSocket, response: Response) {
            opened = true
            onOpen(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) = onMessage(text)

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            if (cont.isActive) cont.resume(code)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (cont.isActive) cont.resume(code)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (!cont.isActive) return
            if (opened) cont.resume(1006) else cont.resumeWithException(t)
        }
    })
    cont.invokeOnCancellation { ws.cancel() }
}
