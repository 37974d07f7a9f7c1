package net.midevio.sessions.core

import java.io.IOException
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.midevio.kit.core.ApiException
import net.midevio.kit.core.AuthedHttp
import okhttp3.OkHttpClient

/** Thin wrapper over `/api/sessions`, `/api/state-token` and related endpoints. */
class SessionsApi(baseUrl: String, http: OkHttpClient, token: suspend () -> String) :
    AuthedHttp(baseUrl, http, token) {

    suspend fun listSessions(): List<SessionEntry> =
        json.decodeFromString(SessionListResponse.serializer(), request("GET", "/api/sessions"))
            .sessions

    suspend fun stateToken(): String =
        json.decodeFromString(StateTokenResponse.serializer(), request("POST", "/api/state-token"))
            .token

    /** Fetch the `/terminal` token for [session]. */
    suspend fun terminalToken(session: String): TerminalToken =
        json.decodeFromString(
            TerminalToken.serializer(),
            request("POST", "/api/terminal-token", buildJsonObject { put("session", session) }),
        )

    /**
     * Spawn a herder session; [rid] identifies the request so retries can be
     * deduplicated by the server.
     *
     * Retries transient statuses (and 409 after the first attempt) and
     * IOException until [deadlineMs] has elapsed, then rethrows. Other statuses
     * rethrow immediately. [retryDelayMs] maps the attempt number to the wait
     * before the next try.
     */
    suspend fun spawn(
        model: String? = null,
        rid: String = UUID.randomUUID().toString().replace("-", ""),
        deadlineMs: Long = 45_000,
        retryDelayMs: (Int) -> Long = { attempt ->
            (1500L shl (attempt - 1).coerceAtMost(2)) + Random.nextLong(0, 400)
        },
    ): SpawnResult {
        // The elapsed time is measured from the first attempt, not from each retry.
        val startedAt = System.currentTimeMillis()
        var attempt = 0
        while (true) {
            attempt += 1
            try {
                val body =
                    request(
                        "POST",
                        "/api/sessions",
                        params =
                            buildMap {
                                put("harness", "claude-herder")
                                // When model is null the parameter is left out rather than sent
                                // empty.
                                if (model != null) put("model", model)
                                // rid is fixed for the whole call, so every retry carries the same
                                // value for server-side deduplication.
                                put("rid", rid)
                            },
                        extraHeaders = mapOf("Origin" to baseUrl),
                    )
                return json.decodeFromString(SpawnResult.serializer(), body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                // A 409 on the first attempt is a real conflict and is rethrown. On later attempts
                // the same rid is resent, so a 409 is retried instead.
                val retriable = transientStatus(e.status) || (attempt > 1 && e.status == 409)
                // The deadline is checked before sleeping, so the total time can exceed deadlineMs
                // by one delay plus one request.
                if (retriable && System.currentTimeMillis() - startedAt <= deadlineMs) {
                    // Default wait is 1500 ms shifted left by attempt-1, capped at two shifts,
                    // plus 0–399 ms of jitter: attempt 1 waits 1500–1899 ms, attempt 2 waits
                    // 3000–3399 ms, and attempt 3 onward waits 6000–6399 ms.
                    delay(retryDelayMs(attempt))
                    continue
                }
                throw e
            } catch (e: IOException) {
                if (System.currentTimeMillis() - startedAt <= deadlineMs) {
                    delay(retryDelayMs(attempt))
                    continue
                }
                throw e
            }
        }
    }

    suspend fun inject(session: String, text: String, paste: Boolean = false) {
        request(
            "PATCH",
            "/api/sessions",
            buildJsonObject {
                put("session", session)
                put("text", text)
                // The paste field is sent only when true and is absent otherwise.
                if (paste) put("paste", true)
            },
        )
    }

    suspend fun kill(session: String) {
        request("DELETE", "/api/sessions", buildJsonObject { put("session", session) })
    }

    /** Send the named keypress [key] to [session]. */
    suspend fun sendKey(session: String, key: String) {
        request(
            "POST",
            "/api/sessions/keys",
            buildJsonObject {
                put("session", session)
                put("key", key)
            },
        )
    }

    /**
     * Answer a question via `/api/questions/answer`. [answers] maps each
     * question to its [QuestionPick]; labels and an optional "other" string are sent.
     */
    suspend fun answerQuestion(id: String, answers: Map<String, QuestionPick>) {
        request(
            "POST",
            "/api/questions/answer",
            buildJsonObject {
                put("id", id)
                put(
                    "answers",
                    buildJsonObject {
                        // An empty answers map sends an empty object.
                        for ((header, pick) in answers) {
                            put(
                                header,
                                buildJsonObject {
                                    put(
                                        "labels",
                                        kotlinx.serialization.json.JsonArray(
                                            pick.labels.map { JsonPrimitive(it) }
                                        ),
                                    )
                                    // The other field is left out when it is null.
                                    if (pick.other != null) put("other", pick.other)
                                },
                            )
                        }
                    },
                )
            },
        )
    }

}
