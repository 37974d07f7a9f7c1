// Stand-in helpers shared by the stand-in servers (net.midevio.stubs), written from the program's calls: the
// NIP-98 style login that kit AuthClient posts (kind 27235, tags u and method, Schnorr-signed) and the
// SessionToken it decodes, the x-session-token header every other call carries, and JSON in and out.
package net.midevio.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import net.midevio.kit.core.Bech32
import net.midevio.kit.core.NostrEvents
import net.midevio.kit.core.SessionToken
import net.midevio.kit.core.toHex

/** JSON out: defaults written, nulls left out (the core decodes with the same leniency). */
val out = Json { encodeDefaults = true; explicitNulls = false; ignoreUnknownKeys = true }

private val rng = SecureRandom()

/** [n] random bytes as hex. */
fun randomHex(n: Int): String = ByteArray(n).also(rng::nextBytes).toHex()

fun nowSecs(): Long = System.currentTimeMillis() / 1000

/** A hex public key from hex or an npub; null when it is neither. */
fun pubkeyOf(s: String): String? {
    val t = s.trim().removePrefix("nostr:")
    if (t.length == 64 && t.all { it in '0'..'9' || it in 'a'..'f' }) return t
    return runCatching { Bech32.decode(t).takeIf { it.first == "npub" && it.second.size == 32 }?.second?.toHex() }.getOrNull()
}

fun npub(hex: String): String = net.midevio.kit.core.npubOf(hex)

// ---- reading JSON ----

fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
fun JsonObject.long(k: String): Long? = (this[k] as? JsonPrimitive)?.let { it.longOrNull ?: it.contentOrNull?.toLongOrNull() }
fun JsonObject.int(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull
fun JsonObject.bool(k: String): Boolean = (this[k] as? JsonPrimitive)?.contentOrNull == "true"

/** The first value of tag [name] in a Nostr event. */
fun JsonObject.tag(name: String): String? = (this["tags"] as? JsonArray)
    ?.firstOrNull { (it as? JsonArray)?.getOrNull(0)?.jsonPrimitive?.contentOrNull == name }
    ?.jsonArray?.getOrNull(1)?.jsonPrimitive?.contentOrNull

/** The request body as a JSON object (an empty object when there is none). */
suspend fun ApplicationCall.body(): JsonObject {
    val text = receiveText()
    return if (text.isBlank()) JsonObject(emptyMap()) else runCatching { out.parseToJsonElement(text).jsonObject }.getOrElse { JsonObject(emptyMap()) }
}

/** A signed Nostr event, given as an object or as JSON text; null when it does not verify. */
fun verifiedEvent(e: JsonElement?): JsonObject? {
    val ev = when (e) {
        is JsonObject -> e
        is JsonPrimitive -> runCatching { out.parseToJsonElement(e.content).jsonObject }.getOrNull()
        else -> null
    } ?: return null
    val ok = NostrEvents.verify(
        ev.str("pubkey") ?: "", ev.long("created_at") ?: -1, ev.int("kind") ?: -1,
        ev["tags"] as? JsonArray ?: JsonArray(emptyList()), ev.str("content") ?: "", ev.str("id") ?: "", ev.str("sig") ?: "",
    )
    return if (ok) ev else null
}

// ---- answering ----

suspend fun ApplicationCall.json(e: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(e.toString(), ContentType.Application.Json, status)

suspend fun <T> ApplicationCall.json(serializer: KSerializer<T>, value: T) =
    respondText(out.encodeToString(serializer, value), ContentType.Application.Json)

/** `{"error": code}` with [status]. */
suspend fun ApplicationCall.fail(status: HttpStatusCode, code: String) = json(buildJsonObject { put("error", code) }, status)

suspend fun ApplicationCall.ok() = json(buildJsonObject { put("ok", true) })

/** Sends [frame] on this state socket now, again on every change of [changes], and at least every 3 s so the program sees the link alive. */
suspend fun DefaultWebSocketServerSession.sendOnChange(changes: StateFlow<Long>, frame: () -> String) {
    while (true) {
        val seen = changes.value
        outgoing.send(Frame.Text(frame()))
        withTimeoutOrNull(3_000) { changes.first { it != seen } }
    }
}

// ---- logins ----

/**
 * The sessions a server has handed out: token → who. Tokens live [ttlSecs]; an expired or unknown
 * token is refused. [logs] names the server in the lines printed for each login.
 */
class Logins(private val logs: String, private val ttlSecs: Long = 7 * 24 * 3600L) {
    class Login(val token: String, val pubkey: String, val expiresAt: Long)

    private val tokens = ConcurrentHashMap<String, Login>()

    fun issue(pubkey: String): SessionToken {
        val l = Login(randomHex(24), pubkey, nowSecs() + ttlSecs)
        tokens[l.token] = l
        println("[$logs] signed in ${npub(pubkey)}")
        return SessionToken(l.token, pubkey, l.expiresAt)
    }

    /** The live login for [token], or null. */
    fun find(token: String?): Login? = token?.let { tokens[it] }?.takeIf { it.expiresAt > nowSecs() }

    fun drop(token: String) { tokens.remove(token) }

    /**
     * The login route: the body is a kind-27235 event whose `u` tag names this route and whose
     * `method` tag is POST, with a valid Schnorr signature. [refusal] gives the error code for a key
     * that may not sign in (null = allowed). Answers the [SessionToken] or `{"error": …}`.
     */
    suspend fun login(call: ApplicationCall, refusal: (String) -> String?) {
        val ev = verifiedEvent(runCatching { out.parseToJsonElement(call.receiveText()) }.getOrNull())
            ?: return call.fail(HttpStatusCode.Unauthorized, "bad_signature")
        val path = call.request.path()
        val u = ev.tag("u") ?: ""
        if (ev.int("kind") != 27235 || ev.tag("method") != "POST" || !u.substringBefore('?').endsWith(path)) {
            return call.fail(HttpStatusCode.BadRequest, "bad_auth_event")
        }
        val pubkey = ev.str("pubkey")!!
        refusal(pubkey)?.let { return call.fail(HttpStatusCode.Forbidden, it) }
        call.json(SessionToken.serializer(), issue(pubkey))
    }
}

/** The login behind the call's `x-session-token`, or null after answering 401. */
suspend fun ApplicationCall.authed(logins: Logins): Logins.Login? =
    logins.find(request.headers["x-session-token"]) ?: run { fail(HttpStatusCode.Unauthorized, "unauthorised"); null }

/** ECDSA P-256 checks for the YubiKey (PIV) signatures the program posts. */
object P256 {
    private val params = org.bouncycastle.asn1.x9.ECNamedCurveTable.getByName("secp256r1")
    private val domain = org.bouncycastle.crypto.params.ECDomainParameters(params.curve, params.g, params.n, params.h)

    /** True when [der] is a valid signature over the prehashed [digest] by the SEC1-encoded key [pubHex]. */
    fun verify(pubHex: String, digest: ByteArray, der: ByteArray): Boolean = runCatching {
        val point = params.curve.decodePoint(net.midevio.kit.core.hexToBytes(pubHex))
        val seq = org.bouncycastle.asn1.ASN1Sequence.getInstance(der)
        val r = org.bouncycastle.asn1.ASN1Integer.getInstance(seq.getObjectAt(0)).positiveValue
        val s = org.bouncycastle.asn1.ASN1Integer.getInstance(seq.getObjectAt(1)).positiveValue
        org.bouncycastle.crypto.signers.ECDSASigner().run {
            init(false, org.bouncycastle.crypto.params.ECPublicKeyParameters(point, domain))
            verifySignature(digest, r, s)
        }
    }.getOrDefault(false)
}
