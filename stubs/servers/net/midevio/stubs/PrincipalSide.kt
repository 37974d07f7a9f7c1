// Stand-in for the Sessions API's people and principal side, written from the program's calls: the owner's
// /api/principals, /principals/draft|events, /principal-envs and /view-as (core/SessionsApi.kt, read by
// app/ui/PeopleModel.kt, PrincipalsScreen.7.kt, ViewAs.kt), and a principal's own routes (core/PrincipalApi.kt,
// core/PrincipalChat.kt: login, me, view, agreement, chats over the state socket and SSE, uploads, voice).
package net.midevio.stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.sse.SSEServerContent
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import net.midevio.sessions.core.ChatMessage
import net.midevio.sessions.core.PRINCIPAL_SESSION_PATH
import net.midevio.sessions.core.PrincipalChat
import net.midevio.sessions.core.PrincipalVoiceResult
import net.midevio.sessions.core.QueueTask
import net.midevio.sessions.core.VoicePresign

/**
 * People the owner has added (principals with grants, changed only by owner-signed events), their chat
 * spaces, View As windows, and each principal's own chats. Principals sign in at `/api/principal/session`.
 */
class PrincipalSide(private val api: SessionsApiStandIn) {
    val logins = Logins("principal")

    class Grant(val id: String, val role: String, val compartments: List<String>, var status: String, val expiresAt: Long)
    class Person(val pubkey: String, var label: String, var role: String) {
        var revoked = false
        val grants = CopyOnWriteArrayList<Grant>()
        var agreement: JsonObject? = null
        val chats = LinkedHashMap<String, Chat>()
    }
    class Chat(val name: String, var label: String? = null) { val messages = CopyOnWriteArrayList<ChatMessage>() }
    private class View(val id: String, val token: String, val pubkey: String, var actUntil: Long = 0) {
        val startedAt = nowSecs()
        var reason: String? = null
    }

    private val people = ConcurrentHashMap<String, Person>()
    private val audit = CopyOnWriteArrayList<JsonObject>()
    private val envs = CopyOnWriteArrayList<JsonObject>()
    private val views = ConcurrentHashMap<String, View>()
    private val looks = CopyOnWriteArrayList<View>()   // every View As window, kept for the person's support views
    private var compartments = listOf("system/core", "system/seq1", "test/sandbox")
    private val changes = MutableStateFlow(0L)
    private var chatCount = 0

    fun seed(seed: JsonObject) {
        (seed["compartments"] as? JsonArray)?.let { a -> compartments = a.map { it.jsonPrimitive.content } }
        (seed["principals"] as? JsonArray)?.forEach { e ->
            val o = e.jsonObject
            val pk = pubkeyOf(o.str("npub") ?: o.str("pubkey") ?: "") ?: return@forEach
            people[pk] = Person(pk, o.str("label") ?: "", o.str("role") ?: "friend")
        }
    }

    private fun grantJson(g: Grant) = buildJsonObject {
        put("grant_id", g.id); put("role", g.role); put("status", g.status); put("expires_at", g.expiresAt)
        putJsonArray("compartments") { g.compartments.forEach { add(it) } }
    }

    /** The agreement copy the program saves or prints: title, version, text and the signature's fields. */
    private fun copyJson(signature: JsonObject?) = buildJsonObject {
        put("title", AGREEMENT_TITLE); put("version", AGREEMENT_VERSION); put("text", AGREEMENT_TEXT)
        signature?.let { put("signature", it) }
    }

    private fun personJson(p: Person) = buildJsonObject {
        put("pubkey", p.pubkey); put("npub", npub(p.pubkey)); put("label", p.label); put("role", p.role)
        put("revoked", p.revoked)
        put("agreement", buildJsonObject { put("current", p.agreement ?: JsonNull) })
        putJsonArray("grants") {
            for (g in p.grants) add(grantJson(g))
        }
    }

    /** Applies one owner-signed draft (the content of a principals event). */
    private fun apply(d: JsonObject): String? {
        val pk = d.str("npub")?.let(::pubkeyOf)
        val person = pk?.let { people[it] }
        when (d.str("action")) {
            "principal" -> {
                pk ?: return "bad npub"
                val p = people.getOrPut(pk) { Person(pk, "", "") }
                p.label = d.str("label") ?: p.label; p.role = d.str("role") ?: p.role; p.revoked = false
            }
            "grant" -> {
                person ?: return "no such principal"
                val replaces = (d["replaces"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
                person.grants.filter { it.id in replaces }.forEach { it.status = "replaced" }
                val days = d.long("days") ?: 90
                val status = when {
                    d.bool("dormant") -> "dormant"
                    person.agreement == null -> "awaiting_agreement"
                    else -> "live"
                }
                val areas = (d["compartments"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
                person.grants += Grant("g" + randomHex(6), d.str("role") ?: person.role, areas, status, nowSecs() + days * 86400)
            }
            "activate" -> {
                val g = people.values.flatMap { it.grants }.firstOrNull { it.id == d.str("grant_id") } ?: return "no such grant"
                val owner = people.values.first { g in it.grants }
                g.status = if (owner.agreement == null) "awaiting_agreement" else "live"
            }
            "revoke" -> when {
                d.str("grant_id") != null -> people.values.flatMap { it.grants }.firstOrNull { it.id == d.str("grant_id") }?.let { it.status = "revoked" } ?: return "no such grant"
                person != null -> { person.revoked = true; person.grants.forEach { it.status = "revoked" } }
                else -> return "no such principal"
            }
            else -> return "unknown action"
        }
        val subject = d.str("grant_id") ?: pk ?: ""
        audit += buildJsonObject { put("action", "seq1-" + (if (d.str("action") == "principal") "principal" else "grant" + (d.str("action")?.takeIf { it != "grant" }?.let { "-$it" } ?: ""))); put("subject", subject); put("at", nowSecs()) }
        return null
    }

    private fun profile(role: String) = when (role) { "friend" -> "chat"; "employee" -> "developer"; else -> role }

    private fun needsSignature(p: Person) = p.agreement == null

    // ---- routes ----

    fun routes(r: Route) = with(r) {
        // The owner's side.
        get("/api/principals") {
            call.authed(api.logins) ?: return@get
            call.json(buildJsonObject {
                put("principals", JsonArray(people.values.map(::personJson)))
                putJsonArray("compartments") { compartments.forEach { add(it) } }
                put("compartment_labels", buildJsonObject { })
                put("audit", JsonArray(audit.toList()))
                put("audit_chain_intact", true)
                put("audit_entries", audit.size)
            })
        }
        post("/api/principals/draft") {
            val me = call.authed(api.logins) ?: return@post
            val d = call.body()
            if (d.str("action") == null) return@post call.fail(HttpStatusCode.BadRequest, "no action")
            call.json(buildJsonObject {
                put("unsigned_event", buildJsonObject {
                    put("pubkey", me.pubkey); put("created_at", nowSecs()); put("kind", PRINCIPALS_KIND)
                    put("tags", buildJsonArray { add(buildJsonArray { add("purpose"); add("seq1-principals/1") }); add(buildJsonArray { add("action"); add(d.str("action")) }) })
                    put("content", d.toString())
                })
            })
        }
        post("/api/principals/events") {
            val me = call.authed(api.logins) ?: return@post
            val ev = verifiedEvent(call.body()["event"])?.takeIf { it.str("pubkey") == me.pubkey && it.int("kind") == PRINCIPALS_KIND }
                ?: return@post call.fail(HttpStatusCode.BadRequest, "bad signature")
            val d = runCatching { out.parseToJsonElement(ev.str("content")!!).jsonObject }.getOrNull()
                ?: return@post call.fail(HttpStatusCode.BadRequest, "bad draft")
            apply(d)?.let { return@post call.fail(HttpStatusCode.BadRequest, it) }
            call.json(buildJsonObject { put("ok", true); put("id", ev.str("id")) })
        }
        get("/api/principal-envs") {
            call.authed(api.logins) ?: return@get
            call.json(buildJsonObject { put("environments", JsonArray(envs.toList())) })
        }
        post("/api/principal-envs") {
            call.authed(api.logins) ?: return@post
            val pk = pubkeyOf(call.body().str("npub") ?: "")?.takeIf { people.containsKey(it) } ?: return@post call.fail(HttpStatusCode.NotFound, "not_a_principal")
            val env = buildJsonObject {
                put("env_id", "env-" + randomHex(4)); put("principal", npub(pk)); put("status", "running"); put("created_ms", System.currentTimeMillis())
                put("limits", buildJsonObject { put("mem_mb", 512) })
            }
            envs += env
            call.json(env)
        }
        delete("/api/principal-envs/{id}") {
            call.authed(api.logins) ?: return@delete
            val i = envs.indexOfFirst { it.str("env_id") == call.parameters["id"] && it.str("status") != "destroyed" }
            if (i < 0) return@delete call.fail(HttpStatusCode.NotFound, "no such environment")
            envs[i] = JsonObject(envs[i] + ("status" to JsonPrimitive("destroyed")))
            call.json(buildJsonObject {
                put("ok", true)
                put("report", buildJsonObject {
                    put("nothing_left", true); put("teardown_secs", "0.0")
                    put("everything", call.request.queryParameters["everything"] == "true")
                    put("server", buildJsonObject { putJsonArray("left") { } })
                })
            })
        }
        post("/api/view-as") {
            call.authed(api.logins) ?: return@post
            val p = pubkeyOf(call.body().str("npub") ?: "")?.let { people[it] }?.takeIf { !it.revoked }
                ?: return@post call.fail(HttpStatusCode.NotFound, "not_a_principal")
            val t = logins.issue(p.pubkey)
            val v = View("v" + randomHex(6), t.token, p.pubkey)
            views[v.id] = v; looks += v
            call.json(buildJsonObject {
                put("view_id", v.id); put("token", v.token); put("mode", "preview"); put("label", p.label)
                put("initials", p.label.split(' ').filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1).uppercase() })
                put("expires_at", t.expires_at)
            })
        }
        post("/api/view-as/{id}/act") {
            call.authed(api.logins) ?: return@post
            val v = views[call.parameters["id"] ?: ""] ?: return@post call.fail(HttpStatusCode.NotFound, "no such view")
            val reason = call.body().str("reason")
            if (reason.isNullOrBlank()) return@post call.fail(HttpStatusCode.BadRequest, "a reason is needed")
            v.actUntil = nowSecs() + 15 * 60; v.reason = reason
            call.json(buildJsonObject { put("ok", true); put("act_until", v.actUntil) })
        }
        post("/api/view-as/{id}/end") {
            call.authed(api.logins) ?: return@post
            val v = views.remove(call.parameters["id"] ?: "") ?: return@post call.fail(HttpStatusCode.NotFound, "no such view")
            logins.drop(v.token)
            call.ok()
        }

        // The principal's own side.
        post(PRINCIPAL_SESSION_PATH) {
            logins.login(call) { pk -> if (people[pk]?.revoked == false) null else "not_a_principal" }
        }
        get("/api/principal/me") {
            val p = call.principal() ?: return@get
            call.json(buildJsonObject {
                put("pubkey", p.pubkey); put("npub", npub(p.pubkey)); put("name", p.label); put("role", p.role); put("profile", profile(p.role))
                put("label", p.label)
                put("grants", JsonArray(p.grants.map { g -> JsonObject(grantJson(g) + ("capabilities" to buildJsonArray { add("read") })) }))
            })
        }
        get("/api/principal/agreement") {
            val p = call.principal() ?: return@get
            call.json(buildJsonObject {
                put("needs_signature", needsSignature(p)); put("version", AGREEMENT_VERSION); put("text", AGREEMENT_TEXT)
                put("current", p.agreement ?: JsonNull)
                put("agreement", buildJsonObject { put("title", AGREEMENT_TITLE); put("version", AGREEMENT_VERSION) })
                put("schedule", "The schedule for ${p.role}"); put("offerable", true); put("consent", AGREEMENT_CONSENT)
                p.agreement?.let { put("signed", it) }
            })
        }
        post("/api/principal/agreement/draft") {
            val p = call.principal() ?: return@post
            val b = call.body()
            val name = b.str("typed_name")?.trim().orEmpty()
            if (name.isEmpty() || !b.bool("consent")) return@post call.fail(HttpStatusCode.BadRequest, "name_and_consent_needed")
            call.json(buildJsonObject {
                put("unsigned_event", buildJsonObject {
                    put("pubkey", p.pubkey); put("created_at", nowSecs()); put("kind", AGREEMENT_KIND)
                    put("tags", buildJsonArray {
                        add(buildJsonArray { add("purpose"); add("seq1-agreement/1") })
                        add(buildJsonArray { add("version"); add(AGREEMENT_VERSION) })
                        add(buildJsonArray { add("name"); add(name) })
                    })
                    put("content", "$AGREEMENT_TEXT\n\nSigned: $name")
                })
            })
        }
        post("/api/principal/agreement/sign") {
            val p = call.principal() ?: return@post
            val ev = verifiedEvent(call.body()["event"])?.takeIf { it.str("pubkey") == p.pubkey && it.int("kind") == AGREEMENT_KIND }
                ?: return@post call.fail(HttpStatusCode.BadRequest, "bad signature")
            p.agreement = buildJsonObject {
                put("typed_name", ev.tag("name") ?: ""); put("signed_date", LocalDate.now().toString())
                put("version", AGREEMENT_VERSION); put("event_id", ev.str("id"))
            }
            p.grants.filter { it.status == "awaiting_agreement" }.forEach { it.status = "live" }
            call.json(buildJsonObject { put("ok", true); put("copy", copyJson(null)); put("signature", p.agreement!!) })
        }
        get("/api/principal/agreement/copy") {
            val p = call.principal() ?: return@get
            val a = p.agreement ?: return@get call.fail(HttpStatusCode.NotFound, "not signed")
            call.json(buildJsonObject { put("copy", copyJson(a)) })
        }
        get("/api/principal/view") {
            val p = call.principal() ?: return@get
            if (needsSignature(p)) return@get call.fail(HttpStatusCode.Forbidden, "agreement_required")
            if (p.grants.none { it.status == "live" }) return@get call.fail(HttpStatusCode.Forbidden, "dormant")
            val areas = p.grants.filter { it.status == "live" }.flatMap { it.compartments }.distinct()
            call.json(buildJsonObject {
                put("display_name", p.label); put("as_of", LocalDate.now().toString()); putJsonArray("holdings") { }
                putJsonArray("compartments") { areas.forEach { add(it) } }
                // The owner's queue tasks whose system is one of the person's areas (system/NAME).
                put("tasks", JsonArray(api.tasks.filter { "system/${it.system}" in areas }.map { t ->
                    JsonObject(out.encodeToJsonElement(QueueTask.serializer(), t).jsonObject + ("status" to JsonPrimitive(if (t.ready) "ready" else "waiting")))
                }))
            })
        }
        get("/api/principal/support-views") {
            val p = call.principal() ?: return@get
            call.json(buildJsonObject {
                put("views", JsonArray(looks.filter { it.pubkey == p.pubkey }.map { v ->
                    buildJsonObject {
                        put("view_id", v.id); put("started_at", v.startedAt); put("mode", "preview")
                        put("acted", v.reason != null); v.reason?.let { put("act_reason", it) }
                    }
                }))
            })
        }
        webSocket("/api/principal/state/ws") {
            val p = logins.find(call.request.headers["x-session-token"])?.let { people[it.pubkey] }
                ?: return@webSocket close(CloseReason(4401, "unauthorised"))
            sendOnChange(changes) {
                val chats = synchronized(p.chats) { p.chats.values.map { PrincipalChat(it.name, it.label) } }
                buildJsonObject { put("type", "state"); put("sessions", out.encodeToJsonElement(ListSerializer(PrincipalChat.serializer()), chats)) }.toString()
            }
        }
        post("/api/principal/sessions") {
            val p = call.principal() ?: return@post
            val c = newChat(p)
            call.json(buildJsonObject { put("session", c.name) })
        }
        delete("/api/principal/sessions/{name}") {
            val p = call.principal() ?: return@delete
            val gone = synchronized(p.chats) { p.chats.remove(call.parameters["name"]) }
            if (gone == null) call.fail(HttpStatusCode.NotFound, "no such chat") else { changes.value += 1; call.ok() }
        }
        patch("/api/principal/sessions/{name}/label") {
            val p = call.principal() ?: return@patch
            val c = synchronized(p.chats) { p.chats[call.parameters["name"]] } ?: return@patch call.fail(HttpStatusCode.NotFound, "no such chat")
            c.label = call.body().str("label")?.takeIf { it.isNotBlank() }
            changes.value += 1; call.ok()
        }
        post("/api/principal/chat/send") {
            val p = call.principal() ?: return@post
            val b = call.body()
            val c = synchronized(p.chats) { p.chats[b.str("session")] } ?: return@post call.fail(HttpStatusCode.NotFound, "no such chat")
            val files = (b["attachments"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.str("url") }.orEmpty()
            c.messages += ChatMessage(UUID.randomUUID().toString(), "from_kyle", (listOf(b.str("text") ?: "") + files).joinToString("\n").trim(), nowSecs())
            call.ok()
        }
        get("/api/principal/chat/stream") {
            val p = call.principal() ?: return@get
            val name = call.request.queryParameters["session"]
            val c = synchronized(p.chats) { p.chats[name] } ?: return@get call.fail(HttpStatusCode.NotFound, "no such chat")
            val since = call.request.queryParameters["since"]?.toLongOrNull()
            with(SessionsApiStandIn) {
                call.respond(SSEServerContent(call) { streamChat(c.messages, since) { synchronized(p.chats) { p.chats[name] } != null } })
            }
        }
        post("/api/principal/upload-presigned") {
            val p = call.principal() ?: return@post
            val b = call.body()
            if (synchronized(p.chats) { p.chats[b.str("session")] } == null) return@post call.fail(HttpStatusCode.NotFound, "no such chat")
            val u = api.uploads.presign(call, b.str("fileName") ?: "file", b.str("fileType") ?: "application/octet-stream")
            call.json(buildJsonObject { put("presignedUrl", u.putUrl); put("publicUrl", u.publicUrl) })
        }
        post("/api/principal/voice/presign") {
            call.principal() ?: return@post
            val b = call.body()
            val rid = b.str("rid") ?: randomHex(16)
            val u = api.uploads.presign(call, "$rid.bin", "application/octet-stream")
            call.json(VoicePresign.serializer(), VoicePresign(u.putUrl, u.publicUrl, u.key, rid))
        }
        post("/api/principal/voice/inject") {
            val p = call.principal() ?: return@post
            val b = call.body()
            val c = synchronized(p.chats) { p.chats[b.str("session")] } ?: return@post call.fail(HttpStatusCode.NotFound, "no such chat")
            voice(call, c, b)
        }
        post("/api/principal/voice/launch") {
            val p = call.principal() ?: return@post
            voice(call, newChat(p), call.body())
        }
        post("/api/principal/client-report") {
            call.principal() ?: return@post
            val b = call.body()
            println("[principal] client report (${b.str("level")}): ${b.str("message")}")
            call.ok()
        }
    }

    private fun newChat(p: Person): Chat {
        val c = synchronized(p.chats) { Chat("chat-${++chatCount}").also { p.chats[it.name] = it } }
        changes.value += 1
        return c
    }

    private suspend fun voice(call: ApplicationCall, c: Chat, b: JsonObject) {
        val text = api.openVoice(b) ?: return call.fail(HttpStatusCode.UnprocessableEntity, "unusable audio: empty transcript")
        val m = ChatMessage(UUID.randomUUID().toString(), "from_kyle", text, nowSecs())
        c.messages += m
        call.json(PrincipalVoiceResult.serializer(), PrincipalVoiceResult(true, c.name, text, m.id))
    }

    /** The principal behind the call's token (their own sign-in or an owner's View As window), or null after 401. */
    private suspend fun ApplicationCall.principal(): Person? {
        val l = authed(logins) ?: return null
        return people[l.pubkey]?.takeIf { !it.revoked } ?: run { fail(HttpStatusCode.Forbidden, "not_a_principal"); null }
    }

    companion object {
        const val PRINCIPALS_KIND = 27310
        const val AGREEMENT_KIND = 27311
        const val AGREEMENT_VERSION = "1"
        const val AGREEMENT_TITLE = "Stand-in Access Agreement"
        const val AGREEMENT_CONSENT = "I have read this agreement and I agree to it."
        const val AGREEMENT_TEXT = "Stand-in agreement, version 1: I have read what this access lets me see, and I will keep it to myself."
    }
}
