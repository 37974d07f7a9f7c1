package net.midevio.sessions.core

import java.io.IOException
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import net.midevio.kit.core.ApiException
import net.midevio.kit.core.AuthedHttp
import net.midevio.kit.core.ClientReport
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin wrapper over `/api/sessions`, `/api/state-token` and related endpoints.
 *
 * Typed client for the sessions server API: notifications, queues and the
 * account manager, among others. Requests go through the shared [AuthedHttp].
 */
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
                // A reply that is not a JSON object becomes null here instead of throwing, so the
                // reply is treated as not queued.
                val obj = try { json.parseToJsonElement(resp) as? JsonObject } catch (_: Throwable) { null }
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

    // Maps each session id to its outbox state; entries without a readable state are left out.
    suspend fun chatOutboxStates(ids: List<String>): Map<String, String> {
        // An empty id list makes no request.
        if (ids.isEmpty()) return emptyMap()
        val raw = request("GET", "/api/session-chat-outbox", query = mapOf("ids" to ids.joinToString(",")))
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
        val raw = request("GET", "/api/session-chat-reactions", query = q)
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
        val raw = request("GET", "/api/sessions/task")
        return json.decodeFromString(raw)
    }

    suspend fun getPrefs(): SessionPrefs {
        val raw = request("GET", "/api/session-prefs")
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
        val raw = request("GET", "/api/notifications?limit=$limit")
        return json.decodeFromString(raw)
    }

  // ---- Notifications ----

  /** Mark the notes in [ids] read; [all] is sent as the `all` flag. */
  suspend fun markNotesRead(ids: List<String>, all: Boolean = false): NotesChange =
    json.decodeFromString(request("POST", "/api/notifications/read", buildJsonObject {
      // Each id becomes a JSON string; an empty list is still sent as [] beside the all flag.
      put("ids", kotlinx.serialization.json.JsonArray(ids.map { JsonPrimitive(it) }))
      put("all", all)
    }))

  /** Dismiss the notes in [ids]; [all] is sent as the `all` flag. */
  suspend fun dismissNotes(ids: List<String>, all: Boolean = false): NotesChange =
    json.decodeFromString(request("POST", "/api/notifications/dismiss", buildJsonObject {
      put("ids", kotlinx.serialization.json.JsonArray(ids.map { JsonPrimitive(it) }))
      put("all", all)
    }))

  // ---- Queues ----

  suspend fun queues(): QueuesOverview =
    json.decodeFromString(request("GET", "/api/queues"))

  suspend fun setRoundMinutes(pool: String, minutes: Int): QueuesOverview =
    json.decodeFromString(request("PATCH", "/api/queues", buildJsonObject {
      // Minutes are sent as given, with no range check here.
      put("pool", pool); put("round_minutes", minutes)
    }))

  // ---- Account manager ----

  suspend fun accountMgrState(): AccountMgrState =
    json.decodeFromString(request("GET", "/api/account-mgr/state"))

  /** Sends [action], plus [model] when given, and returns the response as a JSON object. */
  suspend fun accountMgrAction(action: String, model: String? = null): JsonObject {
    val body = buildJsonObject {
      put("action", action)
      // A null model leaves the key out of the body rather than sending JSON null.
      if (model != null) put("model", model)
    }
    // The cast throws ClassCastException when the response parses to an array or primitive, and
    // malformed JSON makes parseToJsonElement throw before that.
    return json.parseToJsonElement(request("POST", "/api/account-mgr/action", body)) as JsonObject
  }

    // Audio transcription; IO errors, 5xx and 429 are retried with doubling backoff
    // (capped at 15s) as long as the next attempt still fits within deadlineMs.
    suspend fun transcribe(audio: ByteArray, mime: String, deadlineMs: Long = 180_000): String {
        val started = System.currentTimeMillis()
        var delayMs = 2_000L
        while (true) {
            // CancellationException is rethrown first so cancelling the caller stops the loop
            // instead of being counted as a retryable failure.
            try {
                return transcribeOnce(audio, mime)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                val retryable = e is IOException ||
                    (e is ApiException && (e.status >= 500 || e.status == 429))
                // Gives up if elapsed time plus the next wait would pass deadlineMs, so no attempt
                // starts after the deadline.
                if (!retryable || System.currentTimeMillis() - started + delayMs > deadlineMs) throw e
                delay(delayMs)
                // Waits run 2s, 4s, 8s, then 15s each time after that.
                delayMs = (delayMs * 2).coerceAtMost(15_000L)
            }
        }
    }

    private suspend fun transcribeOnce(audio: ByteArray, mime: String): String {
        val tok = token()
        return withContext(Dispatchers.IO) {
            val req = Request.Builder().url("$baseUrl/api/transcribe")
                .header("x-session-token", tok)
                .post(audio.toRequestBody(mime.toMediaType())).build()
            http.newCall(req).execute().use { res ->
                val body = res.body?.string().orEmpty()
                // A body that is not a JSON object gives null here, so an error message then
                // carries only the status code.
                val o = runCatching { json.parseToJsonElement(body) as JsonObject }.getOrNull()
                val text = (o?.get("text") as? JsonPrimitive)?.content
                val error = (o?.get("error") as? JsonPrimitive)?.content
                when {
                    // A successful reply with missing or blank text counts as nothing heard, the
                    // same as a 422 "empty transcript".
                    res.isSuccessful -> text?.takeIf { it.isNotBlank() } ?: throw NothingHeardException()
                    res.code == 422 && error == EMPTY_TRANSCRIPT -> throw NothingHeardException()
                    else -> throw ApiException(res.code,
                        "transcription failed (${res.code}${if (error != null) ": $error" else ""})")
                }
            }
        }
    }

    /** Uploads the bytes through a presigned PUT URL; returns the public url. */
    suspend fun uploadFile(name: String, mime: String, bytes: ByteArray): String {
        val presign = request("POST", "/api/upload-r2-presigned", buildJsonObject {
            put("fileName", name); put("fileType", mime); put("fileSize", bytes.size)
        }).let { json.parseToJsonElement(it) as JsonObject }
        // The cast throws if either URL is missing or is not a primitive.
        val put = (presign["presignedUrl"] as JsonPrimitive).content
        val public = (presign["publicUrl"] as JsonPrimitive).content
        withContext(Dispatchers.IO) {
            // No session header is sent on this PUT to the presigned URL.
            val req = Request.Builder().url(put).put(bytes.toRequestBody(mime.toMediaType())).build()
            http.newCall(req).execute().use { if (!it.isSuccessful) throw ApiException(it.code, "upload failed (${it.code})") }
        }
        return public
    }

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

    /**
     * Submit a signed principal event. `signedEvent` is the signed event JSON; it is sent verbatim
     * as the `event` field.
     */
    suspend fun principalsSubmit(signedEvent: String): JsonObject {
        // The event goes out as a JSON string primitive, so its quotes are escaped and the server
        // sees a string, not a nested object.
        val raw = request(
            method = "POST",
            path = "/api/principals/events",
            body = buildJsonObject { put("event", JsonPrimitive(signedEvent)) },
        )
        // A body that parses but is an array or a primitive makes this cast throw
        // ClassCastException.
        return json.parseToJsonElement(raw) as JsonObject
    }

    /** List the principal environments. */
    suspend fun principalEnvs(): JsonObject {
        val raw = request(method = "GET", path = "/api/principal-envs")
        return json.parseToJsonElement(raw) as JsonObject
    }

    /** Create a per-principal environment for `npub`. */
    suspend fun principalEnvCreate(npub: String): JsonObject {
        val raw = request(
            method = "POST",
            path = "/api/principal-envs",
            body = buildJsonObject { put("npub", JsonPrimitive(npub)) },
        )
        return json.parseToJsonElement(raw) as JsonObject
    }

    /**
     * Destroy a per-principal environment. `everything = true` adds the `everything=true` query
     * parameter; otherwise no query is sent.
     */
    suspend fun principalEnvDestroy(envId: String, everything: Boolean): JsonObject {
        val query = if (everything) mapOf("everything" to "true") else emptyMap()
        val raw = request(
            method = "DELETE",
            path = "/api/principal-envs/$envId",
            query = query,
        )
        return json.parseToJsonElement(raw) as JsonObject
    }

    /**
     * Fetch the pending cosign request, or null when the answer carries no `pending` object.
     */
    suspend fun cosignPending(): JsonObject? {
        val raw = request(method = "GET", path = "/api/dr/restore-image/cosign")
        val root = json.parseToJsonElement(raw)
        // Both casts are safe, so a non-object answer, a missing `pending` key, or a JSON null
        // under it all give null instead of throwing.
        return ((root as? JsonObject)?.get("pending")) as? JsonObject
    }

    /** Submit this device's signed cosignature event. Returns the server answer. */
    suspend fun cosignSubmit(signedEvent: String): JsonObject {
        val raw = request(
            method = "POST",
            path = "/api/dr/restore-image/cosign",
            body = buildJsonObject { put("event", JsonPrimitive(signedEvent)) },
        )
        return json.parseToJsonElement(raw) as JsonObject
    }

    /** Report an executor job for this device; the answer is ignored. */
    suspend fun reportJob(deviceId: String, platform: String, job: JsonObject) {
        request(
            method = "POST",
            path = "/api/jobs",
            body = buildJsonObject {
                put("device_id", JsonPrimitive(deviceId))
                put("platform", JsonPrimitive(platform))
                // `job` is embedded as a nested object, unlike the signed events, which travel as
                // strings.
                put("job", job)
            },
        )
    }

    /** Executor job reports, or an empty array when the answer has no `jobs` array. */
    suspend fun jobs(): JsonArray {
        val raw = request(method = "GET", path = "/api/jobs")
        // Only the `jobs` lookup is lenient; the root cast is strict, so a body that is not a JSON
        // object throws ClassCastException instead of giving an empty array.
        return ((json.parseToJsonElement(raw) as JsonObject)["jobs"] as? JsonArray) ?: JsonArray(emptyList())
    }

    /**
     * Report the running version of an app on this device. `staged` is sent only when set;
     * errors bubble to the caller.
     */
    suspend fun reportRunningVersion(
        app: String,
        deviceId: String,
        version: String,
        state: String,
        staged: String?,
        atMs: Long,
    ) {
        request(
            method = "POST",
            path = "/api/apps/running-version",
            body = buildJsonObject {
                put("app", JsonPrimitive(app))
                put("device_id", JsonPrimitive(deviceId))
                put("version", JsonPrimitive(version))
                put("state", JsonPrimitive(state))
                // When null, the key is left out entirely rather than sent as JSON null.
                if (staged != null) put("staged", JsonPrimitive(staged))
                // Sent as a JSON number holding milliseconds.
                put("at", JsonPrimitive(atMs))
            },
        )
    }

    /**
     * Report this device's restore image. A missing `sha256` or `version` is sent as an empty
     * string.
     */
    suspend fun reportRestoreImage(
        deviceId: String,
        deviceName: String,
        platform: String,
        sha256: String?,
        version: String?,
    ) {
        request(
            method = "POST",
            path = "/api/dr/device-image",
            body = buildJsonObject {
                put("device_id", JsonPrimitive(deviceId))
                put("device_name", JsonPrimitive(deviceName))
                put("platform", JsonPrimitive(platform))
                // Because absence becomes "", the receiver cannot tell a missing value from an
                // empty one.
                put("image_sha256", JsonPrimitive(sha256 ?: ""))
                put("image_version", JsonPrimitive(version ?: ""))
            },
        )
    }

    // This part of the class holds the session launch and chat backfill calls,
    // their retry handling, and the small helpers and result type they use.
    // Members used here but declared above:
    //   suspend fun spawn(model: String?, rid: String, deadlineMs: Long, retryDelayMs: (Int) -> Long): SpawnResult
    //   suspend fun inject(session: String, text: String, paste: Boolean)

    /**
     * Linear backoff capped at 5 s: attempt 1 waits 1500 ms, 2 waits 3000, 3 waits 4500, and 4 or
     * later waits 5000.
     */
    private fun spawnDelay(attempt: Int): Long = (1500L * attempt).coerceAtMost(5000L)
    /**
     * Attempts 1–4 wait 2000, 4000, 6000 and 8000 ms, and later attempts stay at 8000.
     */
    private fun answerGateDelay(attempt: Int): Long = (2000L * attempt).coerceAtMost(8000L)

    /**
     * Spawns an agent, then (if a non-blank prompt was given) injects the trimmed prompt into it.
     * Returns the new session id.
     */
    suspend fun launch(
        prompt: String?,
        model: String?,
        onSpawned: (session: String) -> Unit = {}
    ): String {
        val session = spawn(model).session
        onSpawned(session) // hand the id to the caller before the prompt is injected.
        val p = prompt?.trim().orEmpty()
        if (p.isEmpty()) return session

        // Try the inject up to 5 times, 1.5 s apart, while the host answers 404 or 502–504;
        // any other status is thrown at once.
        return session.also { s ->
            var lastError: Throwable? = null
            for (attempt in 1..5) {
                try {
                    inject(s, p)
                    // The error is cleared so the rethrow below fires only when all five attempts
                    // failed.
                    lastError = null
                    break
                } catch (e: ApiException) {
                    if (e.status == 404 || e.status in 502..504) {
                        lastError = e
                        // There is no wait after the fifth failure, so at most four 1.5 s pauses
                        // (6 s) occur.
                        if (attempt < 5) delay(1500L)
                    } else {
                        throw e
                    }
                }
            }
            lastError?.let { throw it }
        }
    }

    /**
     * Posts `text` to the session's chat backfill endpoint. On an [ApiException] it waits 2 s and
     * tries again, as long as less than [budgetMs] has passed since the first try. Returns after
     * the first accepted post or once the budget is used up.
     */
    suspend fun chatBackfill(session: String, text: String, budgetMs: Long = 20_000L) {
        val body = buildJsonObject { put("session", session); put("text", text) }
        val start = System.currentTimeMillis()
        // The budget is checked only before each try, so a slow request can overrun it. Running
        // out returns silently without throwing.
        while (System.currentTimeMillis() - start < budgetMs) {
            try {
                request("POST", "/api/session-chat-backfill", body)
                return
            } catch (_: ApiException) {
                delay(2_000L)
            }
        }
    }

    data class ChatQueued(val queued: Boolean, val state: String?)
}
