package net.midevio.sessions.core

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapNotNull

import net.midevio.kit.core.BackoffPolicy
import net.midevio.kit.core.ReconnectingSocket

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * Live state frames from `/api/state/ws?token=&delta=1`. The token is re-read on every
 * (re)connect; frames that fail to decode are dropped.
 */
fun SessionsApi.stateFrames(onAlive: () -> Unit = {}): Flow<StateFrame> =
    ReconnectingSocket(
        http = http,
        url = { wsUrl("/api/state/ws?token=${stateToken()}&delta=1") },
        policy = BackoffPolicy.STATE,
    )
        .frames(onAlive)
        .mapNotNull { runCatching { json.decodeFromString(StateFrame.serializer(), it) }.getOrNull() }

/**
 * Live conversation stream for one session, as a cold [Flow] of [ChatMessage] events.
 *
 * GETs `/api/session-chat-stream` (SSE) with the session token in the `x-session-token` header.
 * Each `data:` line is decoded as one [ChatMessage]; lines that fail to decode are skipped. On
 * stream end or any transport error we reconnect after a short pause. Cancel the collector to
 * stop the stream.
 *
 * [since] is sampled on every (re)connect and sent as `?since=`; omitted when it returns null.
 * [onStatus] receives the HTTP status code of each connection attempt.
 */
fun SessionsApi.chatMessages(
    session: String,
    generation: Long? = null,
    since: () -> Long? = { null },
    onStatus: (Int) -> Unit = {},
): Flow<ChatMessage> = channelFlow {
    // Dedicated client without a read timeout so a quiet SSE connection isn't killed.
    val streamClient = http.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    while (isActive) {
        try {
            // Token re-read every iteration so each reconnect uses the current token.
            val tok = token()
            // Built via HttpUrl so the query parameters are properly encoded.
            val url = "$baseUrl/api/session-chat-stream".toHttpUrl().newBuilder()
                .addQueryParameter("session", session)
                .apply {
                    generation?.let { addQueryParameter("generation", it.toString()) }
                    // Sampled per attempt so a reconnect resumes from the caller's latest
                    // position.
                    since()?.let { addQueryParameter("since", it.toString()) }
                }
                .build()
            val call = streamClient.newCall(
                Request.Builder().url(url)
                    .header("x-session-token", tok)
                    .header("Accept", "text/event-stream").build(),
            )
            // Cancelling the call on cancellation closes the socket, which is what unblocks
            // source.readUtf8Line().
            val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
                try { awaitCancellation() } finally { call.cancel() }
            }
            try {
                runInterruptible(Dispatchers.IO) {
             call.execute().use { res ->
                onStatus(res.code)
                // Non-2xx: don't read the body as an event stream.
                if (!res.isSuccessful) return@use
                // A missing body is handled like an ended stream: the pause, then a reconnect.
                val src = res.body?.source() ?: return@use
                while (true) {
                    // A null line means the server closed the stream, so leave the loop and
                    // reconnect.
                    val line = src.readUtf8Line() ?: break
                    if (!line.startsWith("data:")) continue                // skip keep-alives / blank lines
                    // Decode failures are swallowed here so one bad line does not end the stream.
                    runCatching {
                        // send cannot suspend inside this blocking block, so trySendBlocking
                        // blocks the thread until the channel buffer has room for the collector.
                        json.decodeFromString(ChatMessage.serializer(), line.removePrefix("data:").trim())
                    }.onSuccess { trySendBlocking(it) }
                }
            }
            }
            } finally {
                // Close the connection whether the stream ended normally or failed.
                watcher.cancel()
                call.cancel()
            }
            // Stream ended normally: fall through to reconnect.
        } catch (e: CancellationException) {
            // Must stay ahead of the generic catch: coroutine cancellation is this same exception
            // type, and swallowing it would keep the loop reconnecting.
            throw e // scope cancelled — don't reconnect
        } catch (_: Exception) {
            // transport failure — fall through to the pause + reconnect
        }
        // This runs after every attempt, including non-2xx and normal end, at a fixed 2000 ms.
        // delay is cancellable, so stopping during the pause also ends the flow.
        delay(2000) // reconnect after a short pause
    }
}.flowOn(Dispatchers.IO)
