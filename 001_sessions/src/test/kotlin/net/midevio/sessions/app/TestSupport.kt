package net.midevio.sessions.app

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import net.midevio.kit.core.NostrEvents
import net.midevio.kit.ui.KeyValueStore

/** A test host's prefs: one store a name, kept in memory. */
class MemoryPrefs {
    private val stores = ConcurrentHashMap<String, KeyValueStore>()

    operator fun get(name: String): KeyValueStore = stores.getOrPut(name) {
        object : KeyValueStore {
            val map = ConcurrentHashMap<String, String>()
            override fun getString(key: String) = map[key]
            override fun putString(key: String, value: String) { map[key] = value }
        }
    }
}

/** The server's check of a signed Nostr event: its id and signature verify (the kit's NostrEvents.verify). */
fun verified(event: JsonObject): Boolean = NostrEvents.verify(
    event["pubkey"]!!.jsonPrimitive.content, event["created_at"]!!.jsonPrimitive.long,
    event["kind"]!!.jsonPrimitive.content.toInt(), event["tags"]!!.jsonArray,
    event["content"]!!.jsonPrimitive.content, event["id"]!!.jsonPrimitive.content,
    event["sig"]!!.jsonPrimitive.content,
)
