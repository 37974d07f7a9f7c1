package net.midevio.sessions.core

import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import net.midevio.kit.core.BackoffPolicy
import net.midevio.kit.core.runSocket
import okhttp3.WebSocket

/**
 * One open tmux session.
 *  - It streams the pane over a WebSocket and reconnects with backoff when the socket drops.
 *  - While the socket is down, input falls back to the REST endpoints (not on rescue sessions).
 */
class TerminalSession internal constructor(
    private val api: SessionsApi,
    val session: String,
    private val sealed: RescueE2e.Channel? = null,
) {
    /**
     * This is non-null only between onOpen and the finally block of the current connection.
     */
    private val socket = AtomicReference<WebSocket?>(null)
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected

    /**
     * Latest disk-unlock request. It arrives as a separate, E2E-sealed WS control message (not plaintext
     * terminal data), so it is surfaced here rather than in [screens].
     */
    private val _unlock = MutableStateFlow<DiskUnlockRequest?>(null)
    val unlockRequest: StateFlow<DiskUnlockRequest?> = _unlock

    /**
     * [screens] rendered into blocks (dark palette) on a background thread; empty until the first
     * screen. The socket runs while [blocks] is collected and closes 5 s after the last collector
     * leaves.
     */
    val blocks: StateFlow<List<TermBlock>> by lazy {
        val renderer = TerminalRenderer(TerminalPalette.dark)
        screens().distinctUntilChanged().conflate().map { renderer.render(it) }
            .stateIn(CoroutineScope(SupervisorJob() + Dispatchers.Default), SharingStarted.WhileSubscribed(5_000), emptyList())
    }

    /** Live plain-text render of the pane, on change; reconnects with exponential backoff. */
    fun screens(): Flow<String> = channelFlow {
        // The count resets only when a frame renders a screen, so sockets that open but never
        // produce one keep lengthening the delay.
        var failures = 0
        while (isActive) {
            var lastClose = -1
            try {
                // The token response also carries a snapshot of the pane to show before the socket opens.
                val t = api.terminalToken(session)
                // On an E2E rescue session the plaintext snapshot is ignored; the pane comes only from
                // the sealed WS feed.
                if (sealed == null && t.snapshot.isNotEmpty()) trySend(t.snapshot)
                // A fresh assembler for each connection means patches never apply to a pane left
                // over from an earlier socket.
                val pane = PaneAssembler() // holds the current pane: full frames replace it, patches update it
                /**
                 * Keep one socket open and treat each incoming message as either:
                 *  1) a complete pane ("init" / "snapshot")
                 *  2) a patch frame, when only changes are sent.
                 * Both carry base64 data and are normalized into plaintext screens.
                 */
                lastClose = api.http.runSocket(api.wsUrl("/api/terminal/ws?session=$session&token=${t.token}&patch=1"), onOpen = { ws ->
                    socket.set(ws)
                    _connected.value = true
                }, onMessage = { text ->
                    fun screenFrom(payload: JsonObject, type: String?): String? {
                        // A frame without "data" yields no screen, and the failure count is left
                        // as it is.
                        val data = payload["data"]?.jsonPrimitive?.content ?: return null
                        return when (type) {
                            "init", "snapshot" -> pane.full(String(Base64.getDecoder().decode(data), Charsets.UTF_8))
                            "patch" -> pane.patch(
                                payload["drop"]?.jsonPrimitive?.int ?: -1,
                                payload["keep"]?.jsonPrimitive?.int ?: -1,
                                payload["n"]?.jsonPrimitive?.int ?: -1,
                                String(Base64.getDecoder().decode(data), Charsets.UTF_8),
                                payload["hash"]?.jsonPrimitive?.content,
                            ).also { if (it == null) socket.get()?.close(1000, "resync") } // patch didn't apply -> reconnect for a full pane
                            else -> null
                        }
                    }
                    // Plaintext: the envelope is the frame. Rescue (E2E): open the sealed envelope into
                    // its inner frame, then run the same screen/unlock handling below.
                    val payload: JsonObject? = if (sealed == null) runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
                    else runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()?.let(sealed::open)
                        ?.let { runCatching { json.parseToJsonElement(String(it, Charsets.UTF_8)).jsonObject }.getOrNull() }
                    val type = payload?.get("type")?.jsonPrimitive?.content
                    // The disk-unlock control message is only honoured on sealed sessions and is surfaced
                    // separately from the terminal screen.
                    if (sealed != null && payload != null && type == "unlock_request") {
                        // A request that fails to parse leaves the previous request in place
                        // rather than clearing it.
                        DiskUnlockRequest.parse(payload)?.let { _unlock.value = it }
                    }
                    screenFrom(payload ?: return@runSocket, type)?.let { failures = 0; trySend(it) }
                })
            } catch (e: CancellationException) {
                // Cancellation must be rethrown before the generic catch below, or cancelling the
                // collector would be treated as a dropped socket and the loop would keep
                // reconnecting.
                throw e
            } catch (_: Exception) { // blip/auth error -> retry with backoff
            } finally { socket.set(null); _connected.value = false }
            // failures is read and then incremented, so the first retry after a good screen uses
            // 0. lastClose stays -1 when the token call or socket setup threw before any close
            // code arrived.
            delay(BackoffPolicy.EXPONENTIAL.delayFor(lastClose, failures++))
        }
    }

    /**
     * Composer text message: prefer WS [raw]+[Enter]. If socket is down: fallback to POST /api/sessions/send.
     * [raw] does not append Enter; Enter is sent as a separate keys frame.
     */
    suspend fun submit(text: String) {
        val ws = socket.get()
        // Both frames must be accepted. If either send returns false, the code falls through to
        // the fallback below.
        if (ws != null && ws.send(frame("raw", text)) && ws.send(frame("keys", "Enter"))) return
        if (sealed != null) error("Not connected to the server.") // never fall back to the plaintext REST submit in an E2E session
        api.request("POST", "/api/sessions/send", buildJsonObject {
            put("session", session); put("prompt", text)
        })
    }

    /** Composer text, sent like [submit]. */
    suspend fun send(text: String) = submit(text)

    /** Composer text, sent like [submit]. */
    suspend fun sendText(text: String) = submit(text)

    /** A named key, sent like [key]. */
    suspend fun sendKey(key: String) = key(key)

    /**
     * Named key injection, e.g. "Enter".
     * If WS is active and accepts the frame, this is the fastest path.
     * Otherwise, fallback: ask the server to send the key.
     */
    suspend fun key(name: String) {
        val ws = socket.get()
        if (ws != null && ws.send(frame("keys", name))) return
        if (sealed != null) error("Not connected to the server.") // see submit(): no plaintext REST fallback on E2E
        api.sendKey(session, name)
    }

    /**
     * Resize message so the remote tmux window matches the renderer grid.
     * It is best-effort: if the socket is missing, it is a no-op.
     */
    fun resize(cols: Int, rows: Int) {
        val ws = socket.get() ?: return
        // wire() throws when sealing fails. Resize is best-effort, so that case is dropped like a
        // missing socket.
        val msg = runCatching {
            wire(buildJsonObject {
                put("type", "resize"); put("cols", cols); put("rows", rows)
            }.toString())
        }.getOrNull() ?: return
        ws.send(msg)
    }

    /**
     * Input frames also pass through wire(), so on rescue sessions keystrokes are never sent
     * unsealed.
     */
    private fun frame(type: String, data: String): String =
        wire(buildJsonObject { put("type", type); put("data", data) }.toString())

    /**
     * Outbound control frame: sealed in rescue mode, otherwise sent as plain JSON.
     * If sealing yields nothing, no frame is produced and an error is raised.
     */
    private fun wire(inner: String): String {
        val skey = sealed ?: return inner // not rescue: service frames stay plaintext
        return skey.seal(inner.toByteArray(Charsets.UTF_8)) ?: error("Could not seal the frame.")
    }
}
