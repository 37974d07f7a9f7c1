package net.midevio.sessions.core

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

import net.midevio.kit.core.ApiException
import net.midevio.kit.core.AuthedHttp

class SessionsApi : AuthedHttp() {

    suspend fun registerPush(token: String, platform: String, appVersion: String) {
        val body = buildJsonObject {
            put("token", token); put("platform", platform); put("app_version", appVersion)
        }
        request("POST", "/api/native-push/register", body)
    }

    suspend fun releaseQuestion(id: String) {
        request("POST", "/api/questions/release", buildJsonObject { put("id", id) })
    }

    // POST /api/session-focus — marks which session is focused. A null session is sent
    // as a JSON null.
    suspend fun setFocus(session: String?) {
        request("POST", "/api/session-focus", JsonObject(mapOf("session" to JsonPrimitive(session))))
    }

    // POST /api/session-chat-send — sends the compose text to the session. A 502/503 is
    // retried every [retryDelayMs] until [deadlineMs] has elapsed since the first attempt,
    // then the error is thrown. Any other error is thrown immediately.
    //
    // [generation] is the session's generation token as last read; it is only sent when
    // non-null.
    //
    // [clientId] is the idempotency key; the same body, and so the same id, is reused for
    // every retry of this call. It is only sent when non-null.
    suspend fun chatSend(
        session: String,
        text: String,
        deadlineMs: Long = 45_000L,
        generation: Long? = null,
        clientId: String? = null,
        retryDelayMs: Long = 2_000L,
    ) {
        // Built once, outside the loop, so every retry sends the same session, text and client_id.
        val body = buildJsonObject {
            put("session", session); put("text", text)
            if (generation != null) put("generation", generation)
            if (clientId != null) put("client_id", clientId)
        }
        val start = System.currentTimeMillis()
        while (true) {
            try {
                request("POST", "/api/session-chat-send", body)
                return
            } catch (e: ApiException) {
                val transient = e.status == 502 || e.status == 503
                // The deadline is checked before the delay, so a retry can start up to
                // retryDelayMs past it. With the defaults, a 503 at 44,900 ms is retried at about
                // 46,900 ms.
                if (transient && System.currentTimeMillis() - start <= deadlineMs) {
                    delay(retryDelayMs)
                    continue
                }
                throw e
            }
        }
    }

    // Queued variant of chatSend: the server is told delivery=queued and age_ms (the given
    // age plus the time spent retrying in this call). Parses the {queued, state} reply; an
    // unparsable reply yields queued=false and a null state. A non-retriable error, or a
    // 502/503 past the deadline, is thrown.
    suspend fun chatSendQueued(
        session: String, text: String, generation: Long?, clientId: String,
        ageMs: Long, deadlineMs: Long = 4_000L, retryDelayMs: Long = 1_000L,
    ): ChatQueued {
        val start = System.currentTimeMillis()
        while (true) {
            // Rebuilt on every attempt so age_ms includes the time already spent retrying.
            val body = buildJsonObject {
                put("session", session); put("text", text)
                put("client_id", clientId); put("delivery", "queued")
                // For example, ageMs 500 and a retry 1,200 ms after the first attempt gives age_ms
                // 1,700.
                put("age_ms", ageMs + (System.currentTimeMillis() - start))
                if (generation != null) put("generation", generation)
            }
            try {
                val resp = request("POST", "/api/session-chat-send", body)
                // A reply that is not a String, or not a JSON object, becomes null here instead of
                // throwing, so the reply is treated as not queued.
                val obj = try { json.parseToJsonElement(resp as String) as? JsonObject } catch (_: Throwable) { null }
                // A missing, null or non-boolean "queued" counts as false.
                val queued = (obj?.get("queued") as? JsonPrimitive)?.booleanOrNull == true
                val state = (obj?.get("state") as? JsonPrimitive)?.contentOrNull
                return ChatQueued(queued, state)
            } catch (e: ApiException) {
                val transient = e.status == 502 || e.status == 503
                // The same 502/503 rule as chatSend, with the shorter default window. A retry can
                // still start up to retryDelayMs after deadlineMs.
                if (transient && System.currentTimeMillis() - start <= deadlineMs) { delay(retryDelayMs); continue }
                throw e
            }
        }
    }

}
