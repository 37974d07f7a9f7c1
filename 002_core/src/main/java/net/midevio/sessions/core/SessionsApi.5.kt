package net.midevio.sessions.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import net.midevio.kit.core.AuthedHttp

class SessionsApi : AuthedHttp() {

    // Maps each session id to its outbox state; entries without a readable state are left out.
    suspend fun chatOutboxStates(ids: List<String>): Map<String, String> {
        // An empty id list makes no request.
        if (ids.isEmpty()) return emptyMap()
        val raw = request("GET", "/api/session-chat-outbox", query = mapOf("ids" to ids.joinToString(","))) as String
        // A malformed or non-object body gives an empty map instead of an exception.
        val obj = runCatching { json.parseToJsonElement(raw) as? JsonObject }.getOrNull()
        val states = obj?.get("states") as? JsonObject ?: return emptyMap()
        return states.mapNotNull { (k, v) ->
            val state = ((v as? JsonObject)?.get("state") as? JsonPrimitive)?.contentOrNull
            if (state != null) k to state else null
        }.toMap()
    }

    suspend fun chatReactions(session: String, generation: Long? = null): List<ChatReaction> {
        val q = buildMap {
            put("session", session)
            if (generation != null) put("generation", generation.toString())
        }
        val raw = request("GET", "/api/session-chat-reactions", query = q) as String
        return json.decodeFromString<ReactionsResponse>(raw).reactions
    }

    suspend fun chatReact(
        session: String, messageId: String, emoji: String?,
        excerpt: String, generation: Long? = null, remove: Boolean = false,
    ) {
        val body = buildJsonObject {
            put("session", session)
            put("message_id", messageId)
            // A null emoji is still sent, as an explicit JSON null.
            put("emoji", emoji)
            // The remove key appears only when it is true, never as false.
            if (remove) put("remove", true)
            put("excerpt", excerpt)
            // Without a generation the key is left out, as in chatReactions.
            if (generation != null) put("generation", generation)
        }
        request("POST", "/api/session-chat-react", body = body)
    }

    suspend fun sessionTasks(): SessionTasksResponse {
        val raw = request("GET", "/api/sessions/task") as String
        return json.decodeFromString(raw)
    }

    suspend fun getPrefs(): SessionPrefs {
        val raw = request("GET", "/api/session-prefs") as String
        return json.decodeFromString<PrefsEnvelope>(raw).prefs
    }

    suspend fun savePrefs(p: SessionPrefs) {
        val body = json.encodeToJsonElement(SessionPrefs.serializer(), p) as JsonObject
        request("POST", "/api/session-prefs", body)
    }

    suspend fun rename(session: String, label: String) {
        val body = buildJsonObject {
            // These endpoints take the id under session_name, while forceIdle sends it as session.
            put("session_name", session)
            put("label", label)
        }
        request("PATCH", "/api/session-labels", body)
    }

    suspend fun forceIdle(session: String) {
        val body = buildJsonObject { put("session", session) }
        request("POST", "/api/session-activity", body)
    }

    suspend fun killTaskRow(session: String) {
        val body = buildJsonObject { put("session_name", session) }
        request("DELETE", "/api/sessions/task", body)
    }

    suspend fun notifications(limit: Int = 150): NotesResponse {
        // The limit goes into the path itself, so the default requests ?limit=150.
        val raw = request("GET", "/api/notifications?limit=$limit") as String
        return json.decodeFromString(raw)
    }

}
