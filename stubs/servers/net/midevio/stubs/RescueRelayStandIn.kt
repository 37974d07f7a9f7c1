// Stand-in for the rescue relay (SEQ1_RELAY_BASE), written from the program's calls: core/RescueRelay.kt (its
// own AuthClient login), core/Rescue.kt (/api/rescue/hosts, /api/rescue/grant with the kind-27302 grant),
// core/BoxRecovery.kt (/api/box/status, /api/box/action with kind 27304), core/NetRestore.kt (/api/netrestore/*,
// kind 27305), core/RestoreProgress.kt (/api/restore/status), and the terminal over the relay that
// core/TerminalSession.kt opens with a RescueE2e channel: here the relay also plays each host's end of it.
package net.midevio.stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import net.midevio.kit.core.hexToBytes
import net.midevio.kit.core.sha256
import net.midevio.kit.core.toHex
import net.midevio.sessions.core.BoxRecovery
import net.midevio.sessions.core.NetRestore
import net.midevio.sessions.core.Rescue
import net.midevio.sessions.core.RescueE2e
import net.midevio.sessions.core.RescueHost
import net.midevio.sessions.core.RescueHostInfo
import net.midevio.sessions.core.RescueHostsResponse
import net.midevio.sessions.core.StickKey
import net.midevio.sessions.core.TerminalToken
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.math.ec.rfc7748.X25519

/**
 * The rescue relay in memory: hosts that "booted from a stick" (each with its X25519 key, whose end of
 * the channel the relay plays), the box it watches, the Hetzner servers it knows, a network restore job
 * and the last rebuild report. Owners ([owners]) sign in; every action event must be signed by the
 * signed-in key and carry the current challenge. [signCert] (the phone signer) signs the stick certificate
 * of a seeded host that brings none, as the owner's signer does when Recover writes a stick.
 */
class RescueRelayStandIn(private val owners: Set<String>, private val signCert: ((String) -> String)? = null) {
    val logins = Logins("relay")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** A host: what it published, its secret, and once granted, its end of the channel. */
    class Host(val id: String, val info: RescueHostInfo, val secret: ByteArray, val unlock: JsonObject?, agent: (String) -> String?) {
        val eph: String = RescueE2e.publicHex(secret)
        val connectedAt = nowSecs()
        @Volatile var grantedUntil: Long? = null
        @Volatile var channel: RescueE2e.Channel? = null
        val screen = Screen("root@${info.hostname.ifEmpty { "rescue" }}:~# ", answer = agent)
    }

    private val hosts = CopyOnWriteArrayList<Host>()
    @Volatile private var box: JsonObject? = null
    private val audit = CopyOnWriteArrayList<JsonObject>()
    @Volatile private var challenge = randomHex(8)
    private val servers = CopyOnWriteArrayList<JsonObject>()
    private val rescuePasswords = ConcurrentHashMap<String, String>()   // server ip → password handed out
    @Volatile private var job: JsonObject? = null
    @Volatile private var restore: Pair<JsonObject, Long>? = null
    private val terminalTokens = ConcurrentHashMap<String, String>()

    /** Adds what [seed]'s "rescue" object holds: hosts, box, servers, restore_status. */
    fun seed(seed: JsonObject) {
        val r = seed["rescue"] as? JsonObject ?: return
        (r["hosts"] as? JsonArray)?.forEach { e ->
            val o = e.jsonObject
            val info = out.decodeFromJsonElement(RescueHostInfo.serializer(), o["host"] ?: o)
            val secret = RescueE2e.newSecret()
            val sign = signCert
            val stick = if (info.stick == null && sign != null) stickFor(secret, sign) else info.stick
            hosts += Host("h" + randomHex(4), info.copy(stick = stick), secret, o["unlock_request"] as? JsonObject) { agent(info, it) }
        }
        (r["box"] as? JsonObject)?.let { box = it }
        (r["servers"] as? JsonArray)?.forEach { servers += it.jsonObject }
        (r["restore_status"] as? JsonObject)?.let { restore = it to nowSecs() }
    }

    private fun host(id: String?) = hosts.firstOrNull { it.id == id }

    /**
     * The host's seq1-rescue-agent as RescueServerScreen drives it, for the seeded server with one of the
     * host's IPs: the reinstall plan names the first disk of its inspection, the confirm says what follows.
     */
    private fun agent(info: RescueHostInfo, command: String): String? {
        // No command is run on a host: the agent answers only the two command patterns below from
        // the seeded inspection's first disk and returns null for anything else. For example,
        // 512_000_000_000 bytes is reported as 512.
        val disks = servers.firstOrNull { it.str("ip") in info.ips }?.get("inspection")?.jsonObject?.get("disks") as? JsonArray
        val d = disks?.firstOrNull()?.jsonObject ?: return null
        Regex("seq1-rescue-agent reinstall plan --tag (\\w+)").find(command)?.let { m ->
            return "SEQ1-REINSTALL-PLAN|${m.groupValues[1]}|${(d.long("bytes") ?: 0) / 1_000_000_000}|${d.str("model")}|${d.str("serial")}|${d.str("path")}"
        }
        Regex("seq1-rescue-agent reinstall --confirm ERASE --serial (\\S+)").find(command)?.let { m ->
            return "Erasing ${m.groupValues[1]} and restoring SEQ1 from the stick. Restarting into the installer..."
        }
        return null
    }

    /**
     * The stick record of a host booted from a stick (StickKey.verifiesHost): the owner-signed CERT of a
     * fresh stick key, and that key's Ed25519 signature over SIG_PREFIX + the host's X25519 key.
     */
    private fun stickFor(secret: ByteArray, sign: (String) -> String): JsonObject {
        val eph = RescueE2e.publicHex(secret)
        val seed = StickKey.newSeed()
        val image = sha256("stand-in restore image".toByteArray()).toHex()
        val cert = out.parseToJsonElement(sign(StickKey.unsignedCert("", StickKey.publicHex(seed), image, nowSecs()))).jsonObject
        val msg = (StickKey.SIG_PREFIX + eph).toByteArray()
        val sig = Ed25519Signer().run { init(true, Ed25519PrivateKeyParameters(seed, 0)); update(msg, 0, msg.size); generateSignature() }
        return buildJsonObject { put("cert", cert); put("sig", Base64.getEncoder().encodeToString(sig)) }
    }

    private fun hostJson(h: Host) = RescueHost(h.id, h.eph, h.info, JsonPrimitive(h.connectedAt), JsonPrimitive(nowSecs()), false, h.grantedUntil)

    /** An action event: verified, by the signed-in key, of [kind], with the current challenge and not expired. */
    private fun action(e: JsonElement?, pubkey: String, kind: Int): JsonObject? = verifiedEvent(e)?.takeIf {
        it.str("pubkey") == pubkey && it.int("kind") == kind && it.tag("challenge") == challenge &&
            (it.tag("expiration")?.toLongOrNull() ?: 0) > nowSecs()
    }

    fun start(port: Int): EmbeddedServer<*, *> = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        install(WebSockets)
        routing {
            post("/api/auth/session") { logins.login(call) { pk -> if (pk in owners) null else "unauthorised_pubkey" } }
            post("/standin/seed") { seed(buildJsonObject { put("rescue", call.body()) }); call.ok() }

            get("/api/rescue/hosts") {
                call.authed(logins) ?: return@get
                call.json(RescueHostsResponse.serializer(), RescueHostsResponse(hosts.map(::hostJson)))
            }
            post("/api/rescue/grant") {
                val me = call.authed(logins) ?: return@post
                val b = call.body()
                val h = host(b.str("host")) ?: return@post call.fail(HttpStatusCode.NotFound, "That server is no longer connected to the relay.")
                val ev = verifiedEvent(b["event"]) ?: return@post call.fail(HttpStatusCode.BadRequest, "the grant does not verify")
                val expires = ev.tag("expiration")?.toLongOrNull() ?: 0
                val e2e = ev.tag("e2e") ?: ""
                when {
                    ev.str("pubkey") != me.pubkey || ev.int("kind") != Rescue.GRANT_KIND || ev.tag("purpose") != Rescue.GRANT_PURPOSE ->
                        return@post call.fail(HttpStatusCode.Forbidden, "not a grant from you")
                    ev.tag("eph") != h.eph || ev.tag("code") != Rescue.pairingCode(h.eph) || ev.tag("host") != h.info.fp ->
                        return@post call.fail(HttpStatusCode.Forbidden, "the grant names another host")
                    expires <= nowSecs() -> return@post call.fail(HttpStatusCode.Forbidden, "the grant has expired")
                    e2e.length != 64 -> return@post call.fail(HttpStatusCode.BadRequest, "no e2e key")
                }
                h.channel = hostChannel(h, hexToBytes(e2e), hexToBytes(ev.str("id")!!))
                h.grantedUntil = expires
                println("[relay] host ${h.id} granted until $expires")
                call.json(buildJsonObject { put("ok", true); put("expires_at", expires); put("touch", false) })
            }

            // The terminal to a granted host, sealed end to end.
            post("/api/terminal-token") {
                call.authed(logins) ?: return@post
                val h = host(call.body().str("session"))?.takeIf { it.channel != null } ?: return@post call.fail(HttpStatusCode.NotFound, "no granted host")
                val t = randomHex(16)
                terminalTokens[t] = h.id
                call.json(TerminalToken.serializer(), TerminalToken(t, ""))
            }
            webSocket("/api/terminal/ws") {
                val q = call.request.queryParameters
                val h = terminalTokens[q["token"] ?: ""]?.takeIf { it == q["session"] }?.let(::host)
                val channel = h?.channel
                if (h == null || channel == null) return@webSocket close(CloseReason(4401, "unauthorised"))
                // The channel is never closed here, so seal always gives an envelope.
                val seal = { plain: String -> channel.seal(plain.toByteArray())!! }
                h.unlock?.let { outgoing.send(Frame.Text(seal(JsonObject(it + ("type" to JsonPrimitive("unlock_request"))).toString()))) }
                servePane(h.screen, seal) { envelope ->
                    runCatching { out.parseToJsonElement(envelope).jsonObject }.getOrNull()?.let(channel::open)?.let(::String)
                }
            }

            // The box.
            get("/api/box/status") {
                call.authed(logins) ?: return@get
                val b = box ?: return@get call.fail(HttpStatusCode.NotFound, "no box")
                call.json(JsonObject(b + mapOf("challenge" to JsonPrimitive(challenge), "audit_tail" to JsonArray(audit.takeLast(10)))))
            }
            post("/api/box/action") {
                val me = call.authed(logins) ?: return@post
                val b = call.body()
                val ip = box?.str("server_ip") ?: return@post call.fail(HttpStatusCode.NotFound, "no box")
                val ev = action(b["event"], me.pubkey, BoxRecovery.KIND)?.takeIf { it.tag("server") == ip }
                    ?: return@post call.fail(HttpStatusCode.Forbidden, "the action does not verify, or is stale")
                val a = ev.tag("action") ?: ""
                // robotCalls only names the method and path of each call; nothing here sends them,
                // so the box is neither reset nor booted into rescue, yet the answer still lists
                // the calls with ok true.
                val calls = robotCalls(a, ip) ?: return@post call.fail(HttpStatusCode.BadRequest, "unknown action")
                val dry = b.bool("dry_run")
                challenge = randomHex(8)
                audit += buildJsonObject { put("at", nowSecs()); put("action", a); put("dry_run", dry); put("by", me.pubkey) }
                call.json(buildJsonObject {
                    put("ok", true); put("dry_run", dry)
                    putJsonArray("calls") { calls.forEach { (m, p) -> addJsonObject { put("method", m); put("path", p) } } }
                    if (a.startsWith("rescue_") && a != "rescue_cancel" && !dry) put("rescue_password", randomHex(8))
                })
            }
            get("/api/restore/status") {
                call.authed(logins) ?: return@get
                val (status, at) = restore ?: return@get call.fail(HttpStatusCode.NotFound, "no report yet")
                call.json(buildJsonObject { put("status", status); put("received_at", at) })
            }

            // Network restore.
            get("/api/netrestore/status") {
                call.authed(logins) ?: return@get
                call.json(buildJsonObject { put("challenge", challenge); put("hetzner", servers.isNotEmpty()); put("job", job ?: JsonNull) })
            }
            get("/api/netrestore/servers") {
                call.authed(logins) ?: return@get
                call.json(buildJsonObject { put("servers", JsonArray(servers.map { JsonObject(it - "inspection" - "host_key") })) })
            }
            post("/api/netrestore/rescue") {
                val me = call.authed(logins) ?: return@post
                val ev = action(call.body()["event"], me.pubkey, NetRestore.KIND)?.takeIf { it.tag("step") == "rescue" }
                    ?: return@post call.fail(HttpStatusCode.Forbidden, "the request does not verify, or is stale")
                val ip = ev.tag("host")
                if (servers.none { it.str("ip") == ip }) return@post call.fail(HttpStatusCode.NotFound, "unknown server")
                // No server is restarted here: the password is random hex kept in rescuePasswords,
                // and /api/netrestore/inspect and /api/netrestore/start compare against that map
                // instead of logging in over SSH.
                val pw = randomHex(8)
                rescuePasswords[ip!!] = pw
                challenge = randomHex(8)
                call.json(buildJsonObject {
                    put("host", ip); put("port", 22); put("user", "root"); put("rescue_password", pw)
                    put("next", "The server restarts into the rescue system; inspect it with this login.")
                })
            }
            post("/api/netrestore/inspect") {
                call.authed(logins) ?: return@post
                val b = call.body()
                val s = servers.firstOrNull { it.str("ip") == b.str("host") }
                if (s == null || rescuePasswords[s.str("ip")] != b.str("password") || b.str("user") != "root") {
                    return@post call.fail(HttpStatusCode.BadGateway, "could not log in to ${b.str("host")}")
                }
                call.json(buildJsonObject {
                    put("host", buildJsonObject { put("host", s.str("ip")); put("port", b.int("port") ?: 22); put("user", "root") })
                    // Without a seeded host_key, the fingerprint is made from the SHA-256 of the
                    // server's IP string, not from any SSH key.
                    put("host_key", s["host_key"] ?: buildJsonObject { put("type", "ssh-ed25519"); put("fingerprint", "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(sha256(s.str("ip")!!.toByteArray()))) })
                    put("inspection", s["inspection"] ?: buildJsonObject { })
                    putJsonArray("blockers") { }
                    put("live_box", s.bool("live_box"))
                })
            }
            post("/api/netrestore/start") {
                val me = call.authed(logins) ?: return@post
                val b = call.body()
                val ev = action(b["event"], me.pubkey, NetRestore.KIND)?.takeIf { it.tag("step") == "restore" }
                    ?: return@post call.fail(HttpStatusCode.Forbidden, "the request does not verify, or is stale")
                if (verifiedEvent(b["stick_cert"]) == null) return@post call.fail(HttpStatusCode.BadRequest, "the stick certificate does not verify")
                if (rescuePasswords[ev.tag("host")] != b.str("password")) return@post call.fail(HttpStatusCode.BadGateway, "could not log in to ${ev.tag("host")}")
                if (job?.containsKey("finished_at") == false) return@post call.fail(HttpStatusCode.Conflict, "a restore is running")
                challenge = randomHex(8)
                val j = buildJsonObject {
                    put("id", "r" + randomHex(4)); put("phase", "connecting"); put("host", ev.tag("host")); put("target_serial", ev.tag("target"))
                    put("bytes_done", 0); put("bytes_total", ev.tag("bytes")?.toLongOrNull() ?: 0); put("started_at", nowSecs())
                    putJsonArray("steps") { addJsonObject { put("says", "Connecting to ${ev.tag("host")}") } }
                }
                job = j
                scope.launch { runJob(j.str("id")!!) }
                call.json(buildJsonObject { put("job", j) })
            }
            post("/api/netrestore/cancel") {
                call.authed(logins) ?: return@post
                val j = job?.takeIf { !it.containsKey("finished_at") } ?: return@post call.fail(HttpStatusCode.Conflict, "no restore is running")
                job = JsonObject(j + mapOf("phase" to JsonPrimitive("cancelled"), "finished_at" to JsonPrimitive(nowSecs())))
                call.ok()
            }
        }
    }.start(wait = false)

    /** Moves a restore job through its phases: checking, writing (in steps), verifying, booting, installing. */
    private suspend fun runJob(id: String) {
        fun cur() = job?.takeIf { it.str("id") == id && !it.containsKey("finished_at") }
        suspend fun step(phase: String, says: String, extra: Map<String, JsonElement> = emptyMap()) {
            delay(1_500)
            val j = cur() ?: return
            val steps = JsonArray((j["steps"] as JsonArray) + buildJsonObject { put("says", says) })
            job = JsonObject(j + extra + mapOf("phase" to JsonPrimitive(phase), "steps" to steps))
        }
        step("checking", "Checking the disks")
        val total = cur()?.long("bytes_total") ?: return
        for (i in 1..5) step("writing", "Writing the restore image ($i/5)", mapOf("bytes_done" to JsonPrimitive(total * i / 5)))
        step("verifying", "Reading the image back")
        step("booting", "Starting the installer")
        step("installing", "Handed over to the installer")
    }

    private fun robotCalls(action: String, ip: String): List<Pair<String, String>>? = when (action) {
        "hw", "power", "power_long" -> listOf("POST" to "/reset/$ip?type=$action")
        "wol" -> listOf("POST" to "/wol/$ip")
        "rescue_vkvm", "rescue_linux" -> listOf("POST" to "/boot/$ip/rescue", "POST" to "/reset/$ip?type=hw")
        "rescue_cancel" -> listOf("DELETE" to "/boot/$ip/rescue")
        else -> null
    }

    // ---- the host's end of RescueE2e ----

    /**
     * The host's end of the channel: it seals with the host→app key and opens with the app→host one, both
     * HKDF-SHA256 over X25519(hostSecret, appPub), salt = grant id, info = label ‖ appPub ‖ hostPub.
     */
    private fun hostChannel(h: Host, appPub: ByteArray, grantId: ByteArray): RescueE2e.Channel {
        val hostPub = hexToBytes(h.eph)
        val shared = ByteArray(32)
        check(X25519.calculateAgreement(h.secret, 0, appPub, 0, shared, 0)) { "unusable app key" }
        fun key(dir: String) = ByteArray(32).also {
            HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(shared, grantId, "seq1-rescue-e2e/1 $dir".toByteArray() + appPub + hostPub)) }
                .generateBytes(it, 0, 32)
        }
        return RescueE2e.Channel(key("host->app"), key("app->host"))
    }
}
