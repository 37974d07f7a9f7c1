// Stand-in for the kit's ReconnectingSocket (net.midevio.kit.core), written from its callers: a WebSocket
// that reconnects with a BackoffPolicy (core/Streams.kt, core/PrincipalChat.kt).
package net.midevio.kit.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.isActive
import okhttp3.OkHttpClient

/** A socket to the URL from [url] (asked again on every connect), reconnecting after [policy]'s delay. */
class ReconnectingSocket(
    private val http: OkHttpClient,
    private val url: suspend () -> String,
    private val policy: BackoffPolicy,
) {
    /**
     * The text frames of every connection, until the collector stops. [onAlive] runs for each frame;
     * [onClosed] gets the close code of each connection that ended.
     */
    fun frames(onAlive: () -> Unit = {}, onClosed: (Int) -> Unit = {}): Flow<String> = channelFlow {
        var failures = 0
        while (isActive) {
            var lastClose = -1
            try {
                lastClose = http.runSocket(url(), onMessage = { text ->
                    failures = 0
                    onAlive()
                    channel.trySendBlocking(text)
                })
                onClosed(lastClose)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Token fetch or handshake failed: retry after the backoff.
            }
            delay(policy.delayFor(lastClose, failures++))
        }
    }
}
