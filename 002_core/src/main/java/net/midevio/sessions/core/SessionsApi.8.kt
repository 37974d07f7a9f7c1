package net.midevio.sessions.core

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.midevio.kit.core.AuthedHttp
import net.midevio.kit.core.ClientReport

class SessionsApi : AuthedHttp() {

    // -------- macbook-clipboard --------

    /** Fire-and-forget clipboard hand-off: POSTs the text and ignores
     *  any failure. */
    suspend fun macbookClipboard(text: String) {
        // Nothing reports a failed POST, so the caller cannot tell whether the text arrived.
        runCatching {
            val body: JsonElement = buildJsonObject { put("text", text) }
            request("POST", "/api/macbook-clipboard", body = body)
        }
    }

    // -------- voice-recording DELETE --------

    // Failures are ignored, like the clipboard hand-off.
    suspend fun deleteVoiceRecording(r2Key: String) {
        runCatching {
            request(
                "DELETE",
                "/api/voice-recording-delete",
                query = mapOf("key" to r2Key),
            )
        }
    }

    suspend fun clientReport(report: ClientReport) {
        // A serializable class encodes to a JSON object, which the cast relies on. Unlike the
        // hand-offs above, failures here reach the caller.
        val body = json.encodeToJsonElement(ClientReport.serializer(), report)
            as kotlinx.serialization.json.JsonObject
        request("POST", "/api/client-report", body = body)
    }

    suspend fun viewAsStart(npub: String): kotlinx.serialization.json.JsonObject {
        val text = request(
            "POST",
            "/api/view-as",
            body = buildJsonObject { put("npub", npub) },
        )
        // Throws ClassCastException if the response body is valid JSON but not an object, such as
        // an array.
        return json.parseToJsonElement(text) as kotlinx.serialization.json.JsonObject
    }

    suspend fun viewAsAct(viewId: String, reason: String): kotlinx.serialization.json.JsonObject {
        val text = request(
            "POST",
            "/api/view-as/$viewId/act",
            body = buildJsonObject { put("reason", reason) },
        )
        return json.parseToJsonElement(text) as kotlinx.serialization.json.JsonObject
    }

    suspend fun viewAsEnd(viewId: String): kotlinx.serialization.json.JsonObject {
        val text = request(
            "POST",
            "/api/view-as/$viewId/end",
            body = buildJsonObject { },
        )
        return json.parseToJsonElement(text) as kotlinx.serialization.json.JsonObject
    }

    // -------- principals --------

    /** GET /api/principals, returned as a JsonObject the caller pulls
     *  fields out of. */
    suspend fun principals(): kotlinx.serialization.json.JsonObject {
        val text = request("GET", "/api/principals")
        return json.parseToJsonElement(text) as kotlinx.serialization.json.JsonObject
    }

    /** POST /api/principals/draft. Returns the server's "unsigned_event"
     *  object as a JSON string for the caller to sign; fails if the
     *  response carries none. */
    suspend fun principalsDraft(body: kotlinx.serialization.json.JsonObject): String {
        val text = request("POST", "/api/principals/draft", body = body)
        val parsed = json.parseToJsonElement(text) as kotlinx.serialization.json.JsonObject
        // as? yields null when "unsigned_event" is absent, JSON null or not an object, so each of
        // those ends in the error below (IllegalStateException).
        val event = parsed["unsigned_event"] as? kotlinx.serialization.json.JsonObject
            ?: error("The server returned no event to sign.")
        // toString on a JsonObject gives its JSON text, which is what the caller signs.
        return event.toString()
    }

}
