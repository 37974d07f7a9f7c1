// Stand-in for the kit's Nip46Client (net.midevio.kit.core), written from its callers: the client side of
// NIP-46 remote signing over a relay (desktop/DesktopHost.kt; Nip46SignIn in the kit's desktop part).
package net.midevio.kit.core

import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Talks to the remote signer of [pairing] through its relays: kind-24133 events, NIP-44 v2 encrypted,
 * tagged `p` with the receiver. [start] connects; [awaitConnect] waits for a new signer's `connect`
 * answer; [signEvent] and [getPublicKey] send requests and wait for the answer.
 */
class Nip46Client(private val http: OkHttpClient, pairing: Nip46Pairing) {
    /** The pairing, with [Nip46Pairing.remotePubkey] filled in once the signer has connected. */
    @Volatile
    var pairing: Nip46Pairing = pairing
        private set

    private val secret = hexToBytes(pairing.clientSecret)
    private val clientPubkey = pairing.clientPubkey
    private val json = Json { ignoreUnknownKeys = true }
    private val random = SecureRandom()
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    private val pending = ConcurrentHashMap<String, CompletableDeferred<JsonObject>>()
    private val connected = CompletableDeferred<Nip46Pairing>().apply { if (pairing.remotePubkey != null) complete(pairing) }

    /** Connects to the pairing's relays and subscribes to events for this client; throws if none connects. */
    suspend fun start(): Nip46Client {
        val subscription = buildJsonArray {
            add("REQ"); add(randomHex(8))
            add(buildJsonObject {
                putJsonArray("kinds") { add(KIND) }
                putJsonArray("#p") { add(clientPubkey) }
            })
        }.toString()
        var lastError: Throwable? = null
        for (relay in pairing.relays) {
            val opened = CompletableDeferred<Unit>()
            http.newWebSocket(Request.Builder().url(relay).build(), object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    webSocket.send(subscription)
                    sockets += webSocket
                    opened.complete(Unit)
                }

                override fun onMessage(webSocket: WebSocket, text: String) = onRelayMessage(text)

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    sockets -= webSocket
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    sockets -= webSocket
                    opened.completeExceptionally(t)
                }
            })
            runCatching { opened.await() }.onFailure { lastError = it }
        }
        if (sockets.isEmpty()) throw IOException("no NIP-46 relay reachable", lastError)
        return this
    }

    /** Waits for the signer's `connect` answer carrying the pairing secret; returns the paired [pairing]. */
    suspend fun awaitConnect(timeoutMs: Long = 300_000): Nip46Pairing = withTimeout(timeoutMs) { connected.await() }

    /** Asks the signer to sign [unsignedEventJson]; returns the signed event JSON. */
    suspend fun signEvent(unsignedEventJson: String, timeoutMs: Long = 120_000): String =
        request("sign_event", listOf(unsignedEventJson), timeoutMs)

    /** Asks the signer for the user's public key (hex). */
    suspend fun getPublicKey(timeoutMs: Long = 120_000): String = request("get_public_key", emptyList(), timeoutMs)

    /** Closes the relay connections; waiting requests fail. */
    fun close() {
        sockets.forEach { it.close(1000, null) }
        sockets.clear()
        pending.values.forEach { it.completeExceptionally(IOException("NIP-46 client closed")) }
    }

    private suspend fun request(method: String, params: List<String>, timeoutMs: Long): String {
        val remote = pairing.remotePubkey ?: error("the remote signer has not connected")
        val id = randomHex(16)
        val message = buildJsonObject {
            put("id", id); put("method", method)
            putJsonArray("params") { params.forEach { add(it) } }
        }.toString()
        val unsigned = buildJsonObject {
            put("pubkey", clientPubkey)
            put("created_at", System.currentTimeMillis() / 1000)
            put("kind", KIND)
            putJsonArray("tags") { addJsonArray { add("p"); add(remote) } }
            put("content", Nip44.encrypt(message, Nip44.conversationKey(secret, hexToBytes(remote))))
        }.toString()
        val frame = "[\"EVENT\",${NostrEvents.sign(unsigned, secret)}]"
        val answer = CompletableDeferred<JsonObject>()
        pending[id] = answer
        try {
            sockets.forEach { it.send(frame) }
            val response = withTimeout(timeoutMs) { answer.await() }
            val err = (response["error"] as? JsonPrimitive)?.contentOrNull
            if (!err.isNullOrEmpty()) error("the remote signer refused $method: $err")
            return (response["result"] as? JsonPrimitive)?.contentOrNull ?: error("no result from the remote signer")
        } finally {
            pending.remove(id)
        }
    }

    /** Handles one relay frame; only `["EVENT", sub, event]` matters. */
    private fun onRelayMessage(text: String) {
        val frame = runCatching { json.parseToJsonElement(text) as JsonArray }.getOrNull() ?: return
        if (frame.size < 3 || frame[0].jsonPrimitive.contentOrNull != "EVENT") return
        val event = frame[2] as? JsonObject ?: return
        val sender = (event["pubkey"] as? JsonPrimitive)?.contentOrNull ?: return
        val content = (event["content"] as? JsonPrimitive)?.contentOrNull ?: return
        val remote = pairing.remotePubkey
        if (remote != null && sender != remote) return
        val msg = runCatching {
            json.parseToJsonElement(Nip44.decrypt(content, Nip44.conversationKey(secret, hexToBytes(sender)))) as JsonObject
        }.getOrNull() ?: return
        val id = (msg["id"] as? JsonPrimitive)?.contentOrNull
        val result = (msg["result"] as? JsonPrimitive)?.contentOrNull
        // An auth_url answer asks the user to approve elsewhere; the real answer follows with the same id.
        if (result == "auth_url") return
        val waiting = id?.let { pending[it] }
        when {
            waiting != null -> waiting.complete(msg)
            remote == null && result == pairing.secret -> {
                pairing = pairing.copy(remotePubkey = sender)
                connected.complete(pairing)
            }
        }
    }

    private fun randomHex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).toHex()

    private companion object {
        const val KIND = 24133
    }
}
