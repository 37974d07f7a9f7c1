package net.midevio.sessions.core

import kotlinx.coroutines.delay
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.midevio.kit.core.ApiException
import net.midevio.kit.core.AuthedHttp
import java.io.IOException
import java.util.concurrent.CancellationException

class SessionsApi : AuthedHttp() {

    /** Approves a plan, or sends it back with [feedback] as the revision request. */
    suspend fun decidePlan(id: String, approve: Boolean, feedback: String? = null) {
        request("POST", "/api/questions/answer", buildJsonObject {
            put("id", id)
            if (approve) {
                put("approve", true)
            } else {
                // Without feedback, an empty revise string is still sent, and approve is omitted.
                put("revise", feedback ?: "")
            }
        })
    }

    suspend fun gates(): List<Gate> =
        json.decodeFromString<GatesResponse>(request("GET", "/api/gates")).gates

    suspend fun openGateSession(id: String): GateSessionResult =
        json.decodeFromString<GateSessionResult>(
            request("POST", "/api/gates/session", buildJsonObject { put("id", id) })
        )

    /** Answers a gate, retrying transient failures until [deadlineMs] has elapsed. */
    suspend fun answerGate(
        id: String,
        label: String?,
        other: String?,
        dismiss: Boolean = false,
        deadlineMs: Long = 90_000L,
        retryDelayMs: (Int) -> Long = { attempt -> 1_000L * attempt },
        photos: List<PhotoDecision> = emptyList(),
        optionId: String? = null,
        contentHash: String? = null,
    ): GateAnswerResult {
        // The body is built once, so every retry sends identical JSON.
        val body = buildJsonObject {
            put("id", id)
            put("label", label?.let { JsonPrimitive(it) } ?: JsonNull)
            put("other", other?.takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
            put("dismiss", dismiss)
            // option_id and content_hash are omitted when null or blank, while label and other are
            // sent as explicit nulls.
            optionId?.takeIf { it.isNotBlank() }?.let { put("option_id", it) }
            contentHash?.takeIf { it.isNotBlank() }?.let { put("content_hash", it) }
            if (photos.isNotEmpty()) {
                put("photos", JsonArray(photos.map { p ->
                    buildJsonObject {
                        put("id", p.id)
                        put("decision", p.decision)
                    }
                }))
            }
        }
        val start = System.currentTimeMillis()
        var attempt = 0
        while (true) {
            attempt++
            try {
                return json.decodeFromString<GateAnswerResult>(request("POST", "/api/gates/answer", body))
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                // On a retry, a missing or already-answered gate means an earlier attempt landed.
                if (attempt > 1 && (e.status == 404 ||
                        (e.status == 409 && e.message?.contains("already answered") == true))) {
                    return GateAnswerResult(true, "recorded")
                }
                // Non-transient statuses fail at once. The deadline is checked only after a
                // failure, so one more attempt can start after deadlineMs has passed.
                if (!transientStatus(e.status) || System.currentTimeMillis() - start > deadlineMs) throw e
            } catch (e: IOException) {
                // Every IOException is retried until the deadline, whatever its cause.
                if (System.currentTimeMillis() - start > deadlineMs) throw e
            }
            // With the default, waits grow linearly: 1 s after attempt 1, 2 s after attempt 2, and
            // so on.
            delay(retryDelayMs(attempt))
        }
    }

    private fun transientStatus(s: Int): Boolean = s == 408 || s == 429 || s >= 500
}
