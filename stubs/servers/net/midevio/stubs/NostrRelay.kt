// Stand-in for the Nostr relay that NIP-46 pairing and signing go through, written from the program's calls:
// kit Nip46Client subscribes with ["REQ", id, {kinds:[24133], "#p":[client]}] and publishes ["EVENT", ev]
// (NIP-01); the pairing relay sits on the API host (desktop/DesktopHost.kt: apiBase http → ws).
package net.midevio.stubs

import io.ktor.server.routing.Route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * A NIP-01 relay in memory: EVENT (checked, answered with OK, stored unless ephemeral, sent on to
 * every matching subscription), REQ (stored matches, newest first up to `limit`, then EOSE, then live
 * events), CLOSE. Filters: ids, kinds, authors, #<tag>, since, until, limit.
 */
class NostrRelay {
    private val stored = CopyOnWriteArrayList<JsonObject>()
    private val clients = CopyOnWriteArrayList<Client>()

    private class Client(val ws: DefaultWebSocketServerSession) {
        val subs = ConcurrentHashMap<String, List<JsonObject>>()
    }

    /** Serves the relay as a WebSocket at [path]. */
    fun install(route: Route, path: String) {
        route.webSocket(path) {
            val me = Client(this)
            clients += me
            try {
                for (frame in incoming) if (frame is Frame.Text) handle(me, frame.readText())
            } finally {
                clients -= me
            }
        }
    }

    private suspend fun handle(me: Client, text: String) {
        val msg = runCatching { out.parseToJsonElement(text).jsonArray }.getOrNull() ?: return notice(me, "invalid: not a JSON array")
        when (msg.getOrNull(0)?.jsonPrimitive?.contentOrNull) {
            "EVENT" -> {
                val ev = msg.getOrNull(1) as? JsonObject ?: return notice(me, "invalid: no event")
                val id = ev.str("id") ?: ""
                if (verifiedEvent(ev) == null) return send(me, "OK", JsonPrimitive(id), JsonPrimitive(false), JsonPrimitive("invalid: bad id or signature"))
                val kind = ev.int("kind") ?: 0
                val fresh = stored.none { it.str("id") == id }
                // Only ephemeral kinds (20000–29999) skip storage; replaceable kinds (0, 3,
                // 10000–19999) and addressable kinds (30000–39999) are stored here as separate
                // events next to older ones, whereas a NIP-01 relay keeps only the latest event
                // for each pubkey and kind (and `d` tag), so a REQ here can return superseded
                // versions too.
                if (fresh && kind !in 20000 until 30000) stored += ev
                send(me, "OK", JsonPrimitive(id), JsonPrimitive(true), JsonPrimitive(if (fresh) "" else "duplicate: already have it"))
                if (fresh) for (c in clients) for ((sub, filters) in c.subs) {
                    if (filters.any { matches(it, ev) }) send(c, "EVENT", JsonPrimitive(sub), ev)
                }
            }
            "REQ" -> {
                val sub = msg.getOrNull(1)?.jsonPrimitive?.contentOrNull ?: return notice(me, "invalid: no subscription id")
                val filters = msg.drop(2).mapNotNull { it as? JsonObject }
                me.subs[sub] = filters
                val found = filters.flatMap { f ->
                    val hits = stored.filter { matches(f, it) }.sortedByDescending { it.long("created_at") ?: 0 }
                    f.int("limit")?.let { hits.take(it) } ?: hits
                }.distinctBy { it.str("id") }
                for (ev in found) send(me, "EVENT", JsonPrimitive(sub), ev)
                send(me, "EOSE", JsonPrimitive(sub))
            }
            "CLOSE" -> msg.getOrNull(1)?.jsonPrimitive?.contentOrNull?.let { me.subs.remove(it) }
            else -> notice(me, "invalid: unknown message")
        }
    }

    private fun matches(f: JsonObject, ev: JsonObject): Boolean {
        fun list(k: String) = (f[k] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }
        list("ids")?.let { if (ev.str("id") !in it) return false }
        list("authors")?.let { if (ev.str("pubkey") !in it) return false }
        (f["kinds"] as? JsonArray)?.let { ks -> if (ks.none { it.jsonPrimitive.contentOrNull == ev.int("kind")?.toString() }) return false }
        val at = ev.long("created_at") ?: 0
        f.long("since")?.let { if (at < it) return false }
        f.long("until")?.let { if (at > it) return false }
        for (k in f.keys.filter { it.length == 2 && it[0] == '#' }) {
            val want = list(k) ?: continue
            val have = (ev["tags"] as? JsonArray)?.mapNotNull { t ->
                val a = t as? JsonArray ?: return@mapNotNull null
                if (a.getOrNull(0)?.jsonPrimitive?.contentOrNull == k.substring(1)) a.getOrNull(1)?.jsonPrimitive?.contentOrNull else null
            } ?: emptyList()
            if (have.none { it in want }) return false
        }
        return true
    }

    private suspend fun notice(me: Client, text: String) = send(me, "NOTICE", JsonPrimitive(text))

    private suspend fun send(c: Client, type: String, vararg rest: kotlinx.serialization.json.JsonElement) {
        val frame = buildJsonArray { add(type); rest.forEach { add(it) } }.toString()
        runCatching { c.ws.outgoing.send(Frame.Text(frame)) }
    }
}
