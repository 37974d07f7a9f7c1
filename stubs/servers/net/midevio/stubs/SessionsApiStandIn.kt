// Stand-in for the Sessions API server (the program's apiBase), written from the program's calls:
// core/SessionsApi.kt (every owner route), core/Streams.kt (state socket, chat SSE), core/TerminalSession.kt
// (terminal token and socket), core/Voice.kt, core/SignRequests.kt, core/RestoreProgress.kt, and the kit's
// AuthClient login; the answers are the core's @Serializable classes. The principal side is in PrincipalSide.kt.
package net.midevio.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.host
import io.ktor.server.request.port
import io.ktor.server.request.receive
import io.ktor.server.request.receiveParameters
import io.ktor.server.request.receiveText
import io.ktor.server.request.contentType
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import io.ktor.server.sse.SSE
import io.ktor.server.sse.SSEServerContent
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import net.midevio.sessions.core.AccountMgrState
import net.midevio.sessions.core.ChatMessage
import net.midevio.sessions.core.ChatReaction
import net.midevio.sessions.core.CiphertextResponse
import net.midevio.sessions.core.Gate
import net.midevio.sessions.core.GateAnswerResult
import net.midevio.sessions.core.GateSessionResult
import net.midevio.sessions.core.GatesResponse
import net.midevio.sessions.core.HealTaskInfo
import net.midevio.sessions.core.Note
import net.midevio.sessions.core.NotesChange
import net.midevio.sessions.core.NotesResponse
import net.midevio.sessions.core.OpenOutcome
import net.midevio.sessions.core.PendingQuestion
import net.midevio.sessions.core.PrefsEnvelope
import net.midevio.sessions.core.QueuePool
import net.midevio.sessions.core.QueueTask
import net.midevio.sessions.core.QueuesOverview
import net.midevio.sessions.core.Reactions
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.SessionListResponse
import net.midevio.sessions.core.SessionPrefs
import net.midevio.sessions.core.SessionTasksResponse
import net.midevio.sessions.core.SignRequest
import net.midevio.sessions.core.SignRequestResponse
import net.midevio.sessions.core.SignRequestsResponse
import net.midevio.sessions.core.SignStatement
import net.midevio.sessions.core.SignerKey
import net.midevio.sessions.core.SignersResponse
import net.midevio.sessions.core.SpawnResult
import net.midevio.sessions.core.StateFrame
import net.midevio.sessions.core.StateTokenResponse
import net.midevio.sessions.core.TaskSession
import net.midevio.sessions.core.TerminalToken
import net.midevio.sessions.core.VoiceInjectResult
import net.midevio.sessions.core.VoiceLaunchResult
import net.midevio.sessions.core.VoicePresign

/**
 * The Sessions API in memory. Owners ([owners], hex pubkeys) sign in at `/api/auth/session`; principals
 * at `/api/principal/session` (see [PrincipalSide]). The Nostr [relay] is served at `/`, where the
 * program's pairing link points.
 */
class SessionsApiStandIn(val owners: Set<String>, private val relay: NostrRelay) {
    val logins = Logins("api")

    /** One work session: its pane, its chat and reactions. */
    class Sess(
        val name: String, val isHerdr: Boolean, val generation: Long, val origin: String? = null,
        val created: String = Instant.now().toString(), val harness: String = "CL",
    ) {
        val screen = Screen("$name\$ ")
        val chat = CopyOnWriteArrayList<ChatMessage>()
        val reactions = CopyOnWriteArrayList<ChatReaction>()
        @Volatile var rateLimited = false
        fun entry() = SessionEntry(name, created, harness, isHerdr, "tmux attach -t $name", origin, rateLimited, generation = generation)
    }

    private val lock = Any()
    private val sessions = LinkedHashMap<String, Sess>()
    private val labels = ConcurrentHashMap<String, String>()
    private val activity = ConcurrentHashMap<String, String>()
    private val lastSent = ConcurrentHashMap<String, Long>()
    private val models = ConcurrentHashMap<String, String>()
    private val questions = ConcurrentHashMap<String, PendingQuestion>()
    private val taskSessions = CopyOnWriteArrayList<TaskSession>()
    private val healTasks = ConcurrentHashMap<String, HealTaskInfo>()
    @Volatile private var focus: String? = null
    @Volatile var defaultModel: String? = null
    private var generations = 0L
    private val spawnedByRid = ConcurrentHashMap<String, String>()

    /** Moves on every change the state socket shows. */
    val changes = MutableStateFlow(0L)
    private fun changed() { changes.value += 1 }

    private val stateTokens = ConcurrentHashMap<String, String>()      // state-socket token → login token
    private val terminalTokens = ConcurrentHashMap<String, String>()   // terminal token → session
    private val outbox = ConcurrentHashMap<String, String>()           // chat client_id → state

    val gates = CopyOnWriteArrayList<Gate>()
    val notes = CopyOnWriteArrayList<Note>()
    val pools = CopyOnWriteArrayList<QueuePool>()
    val tasks = CopyOnWriteArrayList<QueueTask>()
    val signRequests = CopyOnWriteArrayList<SignRequest>()
    /** Per sign request: the age ciphertext (base64) and the plaintext hash an opening should report. */
    val signFiles = ConcurrentHashMap<String, Pair<String, String?>>()
    val signers = CopyOnWriteArrayList<SignerKey>()
    @Volatile var accountMgr = AccountMgrState()
    @Volatile var cosignPending: JsonObject? = null
    private val cosigned = CopyOnWriteArrayList<JsonObject>()
    @Volatile private var prefs = SessionPrefs()
    private val jobs = ConcurrentHashMap<String, JsonObject>()
    private val reports = CopyOnWriteArrayList<JsonObject>()
    private val deviceReports = ConcurrentHashMap<String, JsonObject>()
    @Volatile var clipboard: String? = null
    private val voiceLaunches = ConcurrentHashMap<String, VoiceLaunchResult>()

    val uploads = Uploads()
    val principals = PrincipalSide(this)

    // ---- sessions ----

    /** A new session named claude<N> (the lowest free N). */
    fun spawn(model: String?, herder: Boolean, origin: String? = null, name: String? = null): Sess = synchronized(lock) {
        val n = name ?: generateSequence(1) { it + 1 }.map { "claude$it" }.first { it !in sessions }
        val s = Sess(n, herder, ++generations, origin)
        sessions[n] = s
        activity[n] = "idle"
        (model ?: defaultModel)?.let { models[n] = it }
        s
    }.also { changed(); println("[api] session ${it.name} started") }

    fun session(name: String?): Sess? = synchronized(lock) { name?.let { sessions[it] } }

    private fun kill(name: String): Boolean = synchronized(lock) { sessions.remove(name) != null }.also {
        if (it) {
            labels.remove(name); activity.remove(name); lastSent.remove(name); models.remove(name); questions.remove(name)
            terminalTokens.entries.removeIf { e -> e.value == name }
            if (focus == name) focus = null
            changed(); println("[api] session $name killed")
        }
    }

    fun frame() = synchronized(lock) {
        StateFrame(
            "state", System.currentTimeMillis(), sessions.values.map { it.entry() }, labels.toMap(), activity.toMap(),
            lastSent.toMap(), focus, models.toMap(), defaultModel, taskSessions.toList(), questions.toMap(),
        )
    }

    /** Adds [text] to [s]'s chat from the operator and types it into the session. */
    fun chatIn(s: Sess, text: String, direction: String = "from_kyle", id: String = UUID.randomUUID().toString()): ChatMessage {
        val m = ChatMessage(id, direction, text, nowSecs())
        s.chat += m
        lastSent[s.name] = System.currentTimeMillis()
        if (direction == "from_kyle") { s.screen.type(text); s.screen.key("Enter") }
        changed()
        return m
    }

    // ---- seed ----

    /** Adds what [seed] holds (see seed.example.json): sessions, gates, notifications, queues, sign requests … */
    fun seed(seed: JsonObject) {
        (seed["sessions"] as? JsonArray)?.forEach { e ->
            val o = e.jsonObject
            spawn(o.str("model"), o.bool("isHerdr"), o.str("origin"), o.str("name")).also { s ->
                o.str("label")?.let { labels[s.name] = it }
                o.str("activity")?.let { activity[s.name] = it }
                s.rateLimited = o.bool("rateLimited")
            }
        }
        fun <T> list(k: String, ser: kotlinx.serialization.KSerializer<T>) =
            (seed[k] as? JsonArray)?.let { out.decodeFromJsonElement(ListSerializer(ser), it) } ?: emptyList()
        gates += list("gates", Gate.serializer())
        notes += list("notifications", Note.serializer())
        pools += list("queue_pools", QueuePool.serializer())
        tasks += list("queue_tasks", QueueTask.serializer())
        taskSessions += list("task_sessions", TaskSession.serializer())
        (seed["heal_tasks"] as? JsonObject)?.forEach { (k, v) -> healTasks[k] = out.decodeFromJsonElement(HealTaskInfo.serializer(), v) }
        (seed["questions"] as? JsonObject)?.forEach { (k, v) -> questions[k] = out.decodeFromJsonElement(PendingQuestion.serializer(), v) }
        (seed["sign_requests"] as? JsonArray)?.forEach { e ->
            val o = e.jsonObject
            signRequests += out.decodeFromJsonElement(SignRequest.serializer(), o)
            o.str("ciphertext_b64")?.let { signFiles[o.str("id")!!] = it to o.str("expected_plaintext_sha256") }
        }
        (seed["account_mgr"] as? JsonObject)?.let { accountMgr = out.decodeFromJsonElement(AccountMgrState.serializer(), it) }
        (seed["cosign_pending"] as? JsonObject)?.let { cosignPending = it }
        seed.str("default_model")?.let { defaultModel = it }
        principals.seed(seed)
        changed()
    }

    // ---- server ----

    /** Starts on 127.0.0.1:[port]; `POST /standin/pair` hands its body (a nostrconnect link or a screenshot path) to [pair]. */
    fun start(port: Int, pair: (String) -> Unit = {}): EmbeddedServer<*, *> = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        install(WebSockets)
        install(SSE)
        routing {
            relay.install(this, "/")
            post("/api/auth/session") { logins.login(call) { pk -> if (pk in owners) null else "unauthorised_pubkey" } }
            post("/standin/seed") { seed(call.body()); call.ok() }
            post("/standin/pair") {
                runCatching { pair(call.receiveText()) }.fold({ call.ok() }, { call.fail(HttpStatusCode.BadRequest, it.message ?: "cannot pair") })
            }
            uploads.routes(this)
            ownerRoutes(this)
            principals.routes(this)
        }
    }.start(wait = false)

    private suspend fun ApplicationCall.owner(): Logins.Login? = authed(logins)

    private fun ownerRoutes(r: Route) = with(r) {
        get("/api/sessions") {
            call.owner() ?: return@get
            call.json(SessionListResponse.serializer(), SessionListResponse(synchronized(lock) { sessions.values.map { it.entry() } }))
        }
        post("/api/sessions") {
            call.owner() ?: return@post
            val p = call.receiveParameters()
            val rid = p["rid"]
            val s = rid?.let { spawnedByRid[it] }?.let(::session)
                ?: spawn(p["model"], p["harness"] == "claude-herder").also { s -> rid?.let { spawnedByRid[it] = s.name } }
            call.json(SpawnResult.serializer(), SpawnResult(s.name))
        }
        patch("/api/sessions") {
            call.owner() ?: return@patch
            val b = call.body()
            // "relay" is the relay itself (the cards' WAKE sends it "dispatch wake all").
            if (b.str("session") == "relay") { println("[api] relay: ${b.str("text")}"); return@patch call.ok() }
            val s = session(b.str("session")) ?: return@patch call.fail(HttpStatusCode.NotFound, "no such session")
            s.screen.type(b.str("text") ?: ""); s.screen.key("Enter")
            call.ok()
        }
        delete("/api/sessions") {
            call.owner() ?: return@delete
            if (kill(call.body().str("session") ?: "")) call.ok() else call.fail(HttpStatusCode.NotFound, "no such session")
        }
        post("/api/sessions/keys") {
            call.owner() ?: return@post
            val b = call.body()
            val s = session(b.str("session")) ?: return@post call.fail(HttpStatusCode.NotFound, "no such session")
            s.screen.key(b.str("key") ?: "")
            call.ok()
        }
        post("/api/sessions/send") {
            call.owner() ?: return@post
            val b = call.body()
            val s = session(b.str("session")) ?: return@post call.fail(HttpStatusCode.NotFound, "no such session")
            s.screen.type(b.str("prompt") ?: ""); s.screen.key("Enter")
            call.ok()
        }
        get("/api/sessions/task") {
            call.owner() ?: return@get
            call.json(SessionTasksResponse.serializer(), SessionTasksResponse(taskSessions.toList(), healTasks.toMap()))
        }
        delete("/api/sessions/task") {
            call.owner() ?: return@delete
            val name = call.body().str("session_name")
            if (taskSessions.removeIf { it.session_name == name }) { changed(); call.ok() } else call.fail(HttpStatusCode.NotFound, "no such task session")
        }
        patch("/api/session-labels") {
            call.owner() ?: return@patch
            val b = call.body()
            val s = session(b.str("session_name")) ?: return@patch call.fail(HttpStatusCode.NotFound, "no such session")
            val label = b.str("label")?.trim().orEmpty()
            if (label.isEmpty()) labels.remove(s.name) else labels[s.name] = label
            changed(); call.ok()
        }
        post("/api/session-activity") {
            call.owner() ?: return@post
            val s = session(call.body().str("session")) ?: return@post call.fail(HttpStatusCode.NotFound, "no such session")
            activity[s.name] = "idle"; changed(); call.ok()
        }
        post("/api/session-focus") {
            call.owner() ?: return@post
            focus = call.body().str("session"); changed(); call.ok()
        }
        get("/api/session-prefs") { call.owner() ?: return@get; call.json(PrefsEnvelope.serializer(), PrefsEnvelope(prefs)) }
        post("/api/session-prefs") {
            call.owner() ?: return@post
            prefs = out.decodeFromJsonElement(SessionPrefs.serializer(), call.body()); call.ok()
        }

        // ---- live state ----
        post("/api/state-token") {
            val me = call.owner() ?: return@post
            val t = randomHex(16)
            stateTokens[t] = me.token
            call.json(StateTokenResponse.serializer(), StateTokenResponse(t))
        }
        webSocket("/api/state/ws") {
            val t = call.request.queryParameters["token"]
            if (logins.find(t?.let { stateTokens[it] }) == null) return@webSocket close(CloseReason(4401, "unauthorised"))
            // A whole frame on every change.
            sendOnChange(changes) { out.encodeToString(StateFrame.serializer(), frame()) }
        }

        // ---- terminal ----
        post("/api/terminal-token") {
            call.owner() ?: return@post
            val s = session(call.body().str("session")) ?: return@post call.fail(HttpStatusCode.NotFound, "no such session")
            val t = randomHex(16)
            terminalTokens[t] = s.name
            call.json(TerminalToken.serializer(), TerminalToken(t, s.screen.text))
        }
        webSocket("/api/terminal/ws") {
            val q = call.request.queryParameters
            val s = terminalTokens[q["token"] ?: ""]?.takeIf { it == q["session"] }?.let(::session)
                ?: return@webSocket close(CloseReason(4401, "unauthorised"))
            servePane(s.screen)
        }

        // ---- chat ----
        post("/api/session-chat-send") {
            call.owner() ?: return@post
            val b = call.body()
            val s = session(b.str("session")) ?: return@post call.fail(HttpStatusCode.NotFound, "no such session")
            b.long("generation")?.let { if (it != s.generation) return@post call.fail(HttpStatusCode.Conflict, "relaunched") }
            val id = b.str("client_id")
            if (id == null) chatIn(s, b.str("text") ?: "")
            else if (outbox.putIfAbsent(id, "delivered") == null) chatIn(s, b.str("text") ?: "", id = "dana-$id") // the log names outbox messages dana-<client_id>
            // Each send is reported with state "delivered" at once; queued only echoes whether the
            // request asked for "queued" delivery.
            call.json(buildJsonObject { put("ok", true); put("queued", b.str("delivery") == "queued"); put("state", "delivered") })
        }
        get("/api/session-chat-outbox") {
            call.owner() ?: return@get
            val ids = call.request.queryParameters["ids"]?.split(',').orEmpty()
            call.json(buildJsonObject {
                put("states", buildJsonObject { for (i in ids) outbox[i]?.let { st -> put(i, buildJsonObject { put("state", st) }) } })
            })
        }
        post("/api/session-chat-backfill") {
            call.owner() ?: return@post
            val b = call.body()
            val s = session(b.str("session")) ?: return@post call.fail(HttpStatusCode.NotFound, "no such session")
            s.chat += ChatMessage(UUID.randomUUID().toString(), "from_kyle", b.str("text") ?: "", nowSecs())
            changed(); call.ok()
        }
        get("/api/session-chat-stream") {
            call.owner() ?: return@get
            val s = session(call.request.queryParameters["session"]) ?: return@get call.fail(HttpStatusCode.NotFound, "no such session")
            val since = call.request.queryParameters["since"]?.toLongOrNull()
            call.respond(SSEServerContent(call) { streamChat(s.chat, since) { session(s.name) != null } })
        }
        get("/api/session-chat-reactions") {
            call.owner() ?: return@get
            val s = session(call.request.queryParameters["session"]) ?: return@get call.fail(HttpStatusCode.NotFound, "no such session")
            call.json(buildJsonObject { put("reactions", out.encodeToJsonElement(ListSerializer(ChatReaction.serializer()), s.reactions.toList())) })
        }
        post("/api/session-chat-react") {
            call.owner() ?: return@post
            val b = call.body()
            val s = session(b.str("session")) ?: return@post call.fail(HttpStatusCode.NotFound, "no such session")
            val msg = b.str("message_id") ?: ""
            val emoji = b.str("emoji")
            if (b.bool("remove") || emoji == null) s.reactions.removeIf { it.message_id == msg && (emoji == null || it.emoji == emoji) }
            // 👍 and 👎 are opposite takes: one replaces the other, as the program shows it.
            else { s.reactions.removeIf { it.message_id == msg && it.emoji == Reactions.opposite(emoji) }; s.reactions += ChatReaction(msg, emoji, nowSecs()) }
            call.ok()
        }
        post("/api/questions/answer") {
            call.owner() ?: return@post
            val id = call.body().str("id")
            val hit = questions.entries.firstOrNull { it.value.id == id } ?: return@post call.fail(HttpStatusCode.NotFound, "no such question")
            questions.remove(hit.key); changed(); call.ok()
        }
        post("/api/questions/release") {
            call.owner() ?: return@post
            val id = call.body().str("id")
            questions.entries.removeIf { it.value.id == id }; changed(); call.ok()
        }

        // ---- uploads and voice ----
        post("/api/upload-r2-presigned") {
            call.owner() ?: return@post
            val b = call.body()
            val u = uploads.presign(call, b.str("fileName") ?: "file", b.str("fileType") ?: "application/octet-stream")
            call.json(buildJsonObject { put("presignedUrl", u.putUrl); put("publicUrl", u.publicUrl); put("key", u.key) })
        }
        get("/api/voice-presign") {
            call.owner() ?: return@get
            val rid = call.request.queryParameters["rid"] ?: randomHex(16)
            val u = uploads.presign(call, "$rid.bin", "application/octet-stream")
            call.json(VoicePresign.serializer(), VoicePresign(u.putUrl, u.publicUrl, u.key, rid))
        }
        post("/api/voice-launch") {
            call.owner() ?: return@post
            val b = call.body()
            val rid = b.str("rid") ?: ""
            voiceLaunches[rid]?.let { return@post call.json(VoiceLaunchResult.serializer(), it) }
            val text = openVoice(b) ?: return@post call.fail(HttpStatusCode.UnprocessableEntity, "unusable audio: empty transcript")
            val s = spawn(null, true)
            chatIn(s, text)
            val r = VoiceLaunchResult(s.name, text, models[s.name])
            voiceLaunches[rid] = r
            call.json(VoiceLaunchResult.serializer(), r)
        }
        post("/api/voice-inject") {
            call.owner() ?: return@post
            val b = call.body()
            val s = session(b.str("target")) ?: return@post call.fail(HttpStatusCode.NotFound, "no such session")
            val text = openVoice(b)
            if (text != null) chatIn(s, text)
            call.json(VoiceInjectResult.serializer(), VoiceInjectResult(inject_failed = text == null))
        }
        post("/api/transcribe") {
            call.owner() ?: return@post
            val audio = call.receive<ByteArray>()
            if (audio.isEmpty()) return@post call.fail(HttpStatusCode.UnprocessableEntity, "empty transcript")
            call.json(buildJsonObject { put("text", standInTranscript(audio.size, call.request.contentType().toString())) })
        }
        delete("/api/voice-recording-delete") {
            call.owner() ?: return@delete
            uploads.delete(call.request.queryParameters["key"] ?: ""); call.ok()
        }
        post("/api/macbook-clipboard") { call.owner() ?: return@post; clipboard = call.body().str("text"); call.ok() }

        // ---- gates, queues, notifications, account ----
        get("/api/gates") { call.owner() ?: return@get; call.json(GatesResponse.serializer(), GatesResponse(gates.toList())) }
        post("/api/gates/answer") {
            call.owner() ?: return@post
            val b = call.body()
            val g = gates.firstOrNull { it.id == b.str("id") } ?: return@post call.fail(HttpStatusCode.NotFound, "no such gate")
            gates.remove(g)
            // The answer is only printed and the gate is dropped from the list; the gate's session
            // gets no message.
            val answer = if (b.bool("dismiss")) "dismissed" else (b.str("label") ?: b.str("other") ?: b["photos"]?.toString() ?: "")
            println("[api] gate ${g.id} answered: $answer")
            call.json(GateAnswerResult.serializer(), GateAnswerResult(true, if (g.isRelaying) "relaying" else "recorded"))
        }
        post("/api/gates/session") {
            call.owner() ?: return@post
            val id = call.body().str("id")
            val i = gates.indexOfFirst { it.id == id }
            if (i < 0) return@post call.fail(HttpStatusCode.NotFound, "no such gate")
            val g = gates[i]
            val open = session(g.session)
            val s = open ?: spawn(null, true).also { s ->
                gates[i] = g.copy(session = s.name)
                chatIn(s, "Gate ${g.id}: ${g.headline}\n${g.question}", direction = "to_kyle")
            }
            call.json(GateSessionResult.serializer(), GateSessionResult(true, s.name, open != null))
        }
        get("/api/queues") { call.owner() ?: return@get; call.json(QueuesOverview.serializer(), queues()) }
        patch("/api/queues") {
            call.owner() ?: return@patch
            val b = call.body()
            val i = pools.indexOfFirst { it.pool == b.str("pool") }
            if (i < 0) return@patch call.fail(HttpStatusCode.NotFound, "no such pool")
            val m = b.int("round_minutes") ?: return@patch call.fail(HttpStatusCode.BadRequest, "round_minutes")
            pools[i] = pools[i].copy(round_minutes = m)
            call.json(QueuesOverview.serializer(), queues())
        }
        get("/api/notifications") {
            call.owner() ?: return@get
            val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 150
            call.json(NotesResponse.serializer(), NotesResponse(notes.sortedByDescending { it.created_ms }.take(limit), notes.count { !it.read }))
        }
        post("/api/notifications/read") { notesChange(call) { hit -> notes.replaceAll { if (hit(it)) it.copy(read = true) else it } } }
        post("/api/notifications/dismiss") { notesChange(call) { hit -> notes.removeIf(hit) } }
        get("/api/account-mgr/state") { call.owner() ?: return@get; call.json(AccountMgrState.serializer(), accountMgr) }
        post("/api/account-mgr/action") {
            call.owner() ?: return@post
            val b = call.body()
            when (val action = b.str("action")) {
                "wake-all" -> { b.str("model")?.let { accountMgr = accountMgr.copy(currentModel = it) }; activity.replaceAll { _, _ -> "idle" }; changed() }
                "resume-healer" -> accountMgr = accountMgr.copy(healerGate = null)
                "ensure-session" -> if (session("account-mgr") == null) spawn(null, false, name = "account-mgr")
                "reset-session" -> println("[api] account manager: $action")
                // The session's /login prints an OAuth link, which the state then reports (the screen's OPEN).
                "send-login" -> { println("[api] account manager: $action"); accountMgr = accountMgr.copy(loginUrl = "http://127.0.0.1:8080/standin/oauth") }
                else -> return@post call.fail(HttpStatusCode.BadRequest, "unknown action")
            }
            call.json(buildJsonObject { put("ok", true); put("action", b.str("action")) })
        }

        // ---- signing ----
        get("/api/sign/requests") { call.owner() ?: return@get; call.json(SignRequestsResponse.serializer(), SignRequestsResponse(signRequests.toList())) }
        get("/api/sign/requests/{id}") {
            call.owner() ?: return@get
            val r = signRequests.firstOrNull { it.id == call.parameters["id"] } ?: return@get call.fail(HttpStatusCode.NotFound, "no such request")
            call.json(SignRequestResponse.serializer(), SignRequestResponse(r))
        }
        get("/api/sign/requests/{id}/ciphertext") {
            call.owner() ?: return@get
            val f = signFiles[call.parameters["id"] ?: ""] ?: return@get call.fail(HttpStatusCode.NotFound, "no file")
            val bytes = Base64.getDecoder().decode(f.first)
            call.json(CiphertextResponse.serializer(), CiphertextResponse(f.first, SignStatement.sha256Hex(bytes)))
        }
        post("/api/sign/requests/{id}/sign") {
            val me = call.owner() ?: return@post
            val i = signRequests.indexOfFirst { it.id == call.parameters["id"] }
            if (i < 0) return@post call.fail(HttpStatusCode.NotFound, "no such request")
            val r = signRequests[i]
            if (!r.isPending) return@post call.fail(HttpStatusCode.Conflict, "already ${r.status}")
            val b = call.body()
            val now = System.currentTimeMillis()
            val done = when (b.str("signer")) {
                "amber" -> {
                    val ev = verifiedEvent(b["event"]) ?: return@post call.fail(HttpStatusCode.BadRequest, "bad signature")
                    if (ev.str("pubkey") != me.pubkey || ev.int("kind") != SignStatement.KIND || ev.tag("r") != r.id || ev.str("content") != r.statement) {
                        return@post call.fail(HttpStatusCode.BadRequest, "the event does not sign this request")
                    }
                    r.copy(status = "signed", signed_ms = now, signer = "amber")
                }
                "yubikey" -> {
                    val key = signers.firstOrNull { it.pubkey == b.str("pubkey") } ?: return@post call.fail(HttpStatusCode.Forbidden, "unknown signer")
                    val der = Base64.getDecoder().decode(b.str("signature_der_b64") ?: "")
                    if (!P256.verify(key.pubkey, SignStatement.digest(r.id, r.statement_sha256), der)) {
                        return@post call.fail(HttpStatusCode.BadRequest, "bad signature")
                    }
                    r.copy(status = "signed", signed_ms = now, signer = "yubikey")
                }
                "yubikey-age" -> {
                    val sha = b.str("plaintext_sha256") ?: return@post call.fail(HttpStatusCode.BadRequest, "plaintext_sha256")
                    val expected = signFiles[r.id]?.second
                    r.copy(status = "opened", signed_ms = now, signer = "yubikey-age",
                        outcome = OpenOutcome(sha, expected?.let { it == sha }, b.long("serial")))
                }
                else -> return@post call.fail(HttpStatusCode.BadRequest, "unknown signer")
            }
            signRequests[i] = done
            call.json(SignRequestResponse.serializer(), SignRequestResponse(done))
        }
        get("/api/sign/signers") { call.owner() ?: return@get; call.json(SignersResponse.serializer(), SignersResponse(signers.toList())) }
        post("/api/sign/signers") {
            val me = call.owner() ?: return@post
            val b = call.body()
            val cert = verifiedEvent(b["certificate"])
                ?.takeIf { it.int("kind") == SignStatement.CERT_KIND && it.str("pubkey") == me.pubkey && it.tag("purpose") == SignStatement.CERT_PURPOSE }
                ?: return@post call.fail(HttpStatusCode.BadRequest, "bad certificate")
            val p256 = cert.tag("p256") ?: ""
            val proof = Base64.getDecoder().decode(b.str("proof_der_b64") ?: "")
            if (!P256.verify(p256, SignStatement.enrolDigest(cert.str("id")!!), proof)) return@post call.fail(HttpStatusCode.BadRequest, "bad proof")
            val key = SignerKey("yubikey", p256, cert.tag("serial")?.toLongOrNull() ?: 0, cert.tag("slot") ?: "", System.currentTimeMillis())
            signers.removeIf { it.pubkey == p256 }
            signers += key
            call.json(buildJsonObject { put("ok", true); put("signer", out.encodeToJsonElement(SignerKey.serializer(), key)) })
        }

        // ---- restore image, jobs, reports ----
        get("/api/dr/restore-image/cosign") {
            call.owner() ?: return@get
            call.json(buildJsonObject { put("pending", cosignPending ?: kotlinx.serialization.json.JsonNull) })
        }
        post("/api/dr/restore-image/cosign") {
            val me = call.owner() ?: return@post
            val ev = verifiedEvent(call.body()["event"])?.takeIf { it.str("pubkey") == me.pubkey }
                ?: return@post call.fail(HttpStatusCode.BadRequest, "bad signature")
            cosigned += ev; cosignPending = null
            call.json(buildJsonObject { put("ok", true); put("id", ev.str("id")) })
        }
        post("/api/dr/device-image") { call.owner() ?: return@post; val b = call.body(); deviceReports["image:" + b.str("device_id")] = b; call.ok() }
        post("/api/apps/running-version") { call.owner() ?: return@post; val b = call.body(); deviceReports["app:" + b.str("app") + ":" + b.str("device_id")] = b; call.ok() }
        post("/api/jobs") {
            call.owner() ?: return@post
            val b = call.body()
            val job = b["job"] as? JsonObject ?: return@post call.fail(HttpStatusCode.BadRequest, "job")
            jobs["${b.str("device_id")}/${job.str("id")}"] = buildJsonObject {
                put("device_id", b.str("device_id")); put("platform", b.str("platform")); put("job", job); put("at", System.currentTimeMillis())
            }
            call.ok()
        }
        get("/api/jobs") { call.owner() ?: return@get; call.json(buildJsonObject { put("jobs", JsonArray(jobs.values.toList())) }) }
        post("/api/client-report") {
            call.owner() ?: return@post
            val b = call.body(); reports += b
            println("[api] client report (${b.str("level")}): ${b.str("message")}")
            call.ok()
        }
        // The registration is accepted, but nothing is stored and no push is ever sent.
        post("/api/native-push/register") { call.owner() ?: return@post; call.ok() }
    }

    private fun queues() = QueuesOverview(Instant.now().toString(), pools.toList(), tasks.toList())

    private suspend fun notesChange(call: ApplicationCall, apply: ((Note) -> Boolean) -> Unit) {
        call.owner() ?: return
        val b = call.body()
        val ids = (b["ids"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }?.toSet().orEmpty()
        val all = b.bool("all")
        val hit = { n: Note -> all || n.id in ids }
        val changed = notes.count(hit)
        apply(hit)
        call.json(NotesChange.serializer(), NotesChange(true, changed, notes.count { !it.read }))
    }

    /** Opens a sealed voice upload ({publicUrl, keyB64}); the stand-in transcript, or null when it does not open. */
    fun openVoice(b: JsonObject): String? {
        val sealed = uploads.byPublicUrl(b.str("publicUrl") ?: "") ?: return null
        val key = runCatching { Base64.getDecoder().decode(b.str("keyB64") ?: "") }.getOrNull() ?: return null
        val audio = runCatching {
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, sealed, 0, 12))
                doFinal(sealed, 12, sealed.size - 12)
            }
        }.getOrNull() ?: return null
        return if (audio.isEmpty()) null else standInTranscript(audio.size, "sealed audio")
    }

    companion object {
        /** No speech recognition is served here: the answer says what arrived. */
        fun standInTranscript(bytes: Int, what: String) =
            "[stand-in transcript: $bytes bytes of $what arrived; no speech recognition on this stand-in]"

        /**
         * Streams [chat] as SSE `data:` lines: what is there after [since] (seconds), then each new message
         * while [alive], with a keep-alive comment every 2 s of quiet.
         */
        suspend fun io.ktor.server.sse.ServerSSESession.streamChat(chat: List<ChatMessage>, since: Long?, alive: () -> Boolean) {
            var sent = 0
            var quiet = 0L
            while (alive()) {
                val now = chat.toList()
                for (m in now.drop(sent)) if (since == null || m.created_at > since) send(data = out.encodeToString(ChatMessage.serializer(), m))
                if (now.size > sent) quiet = 0 else if (++quiet % 7 == 0L) send(comments = "keep-alive")
                sent = now.size
                kotlinx.coroutines.delay(300)
            }
        }
    }
}

/** Uploads through presigned URLs: PUT to [putUrl] stores the bytes, GET of [publicUrl] serves them back. */
class Uploads {
    class Presigned(val key: String, val putUrl: String, val publicUrl: String)
    private class Stored(val mime: String, var bytes: ByteArray? = null)

    private val files = ConcurrentHashMap<String, Stored>()
    private val signatures = ConcurrentHashMap<String, String>()

    /**
     * The presigned URLs point back at this server rather than at a storage service. The upload is
     * held in memory under key, and a PUT is accepted only with the matching random sig.
     */
    fun presign(call: ApplicationCall, name: String, mime: String): Presigned {
        val key = randomHex(12) + "/" + name.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val sig = randomHex(16)
        files[key] = Stored(mime)
        signatures[key] = sig
        val base = "http://${call.request.host()}:${call.request.port()}"
        return Presigned(key, "$base/standin/upload/$key?sig=$sig", "$base/uploads/$key")
    }

    /**
     * A URL without "/uploads/" gives an empty key, which finds nothing, so the result is null. A
     * file that was presigned but never uploaded also gives null.
     */
    fun byPublicUrl(url: String): ByteArray? = files[url.substringAfter("/uploads/", "")]?.bytes

    fun delete(key: String) { files.remove(key); signatures.remove(key) }

    fun routes(r: Route) = with(r) {
        put("/standin/upload/{key...}") {
            val key = call.parameters.getAll("key")!!.joinToString("/")
            if (signatures[key] == null || signatures[key] != call.request.queryParameters["sig"]) return@put call.fail(HttpStatusCode.Forbidden, "bad signature")
            files[key]!!.bytes = call.receive<ByteArray>()
            call.respond(HttpStatusCode.OK, "")
        }
        get("/uploads/{key...}") {
            val f = files[call.parameters.getAll("key")!!.joinToString("/")]
            val bytes = f?.bytes ?: return@get call.fail(HttpStatusCode.NotFound, "no such file")
            call.respondBytes(bytes, ContentType.parse(f.mime))
        }
    }
}
