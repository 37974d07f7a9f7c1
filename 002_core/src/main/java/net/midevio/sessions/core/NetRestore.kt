package net.midevio.sessions.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import net.midevio.kit.core.ApiException
import net.midevio.kit.core.AuthedHttp
import net.midevio.kit.core.NostrEvents

/**
 * The kind-27305 network-restore requests: builds the unsigned events the signer authorizes,
 * checks what it signed, and picks the disks a restore uses.
 */
object NetRestore {
    const val KIND = 27305
    const val PURPOSE = "seq1-network-restore/1"
    const val TTL_SECS = 600L
    /** the smallest disk a restore may target */
    const val MIN_TARGET_BYTES = 16_000_000_000L

    /**
     * Only lowercase hex is accepted, so an uppercase hash is rejected.
     */
    private fun hex64(s: String) = s.length == 64 && s.all { it in '0'..'9' || it in 'a'..'f' }

    /** A disk serial: 1 to 64 ASCII letters, digits or `-_.`, and nothing else. */
    fun validSerial(s: String): Boolean =
        s.isNotEmpty() && s.length <= 64 &&
            s.all { (it.isLetterOrDigit() && it.code < 0x80) || it == '-' || it == '_' || it == '.' }

    /** The `27305` restore request. */
    data class Request(
        val host: String,
        val port: Int,
        val user: String,
        val hostKey: String,
        val targetSerial: String,
        val stickSerial: String,
        val image: String,
        val sha256: String,
        val bytes: Long,
        val stickPub: String,
    )

    private fun tagArray(tags: List<List<String>>): JsonArray =
        JsonArray(tags.map { t -> JsonArray(t.map { JsonPrimitive(it) }) })

    fun restoreTags(r: Request, challenge: String, expiration: Long, overrideHealthy: Boolean): JsonArray =
        tagArray(buildList {
            add(listOf("purpose", PURPOSE))
            add(listOf("step", "restore"))
            add(listOf("host", r.host))
            add(listOf("port", r.port.toString()))
            add(listOf("user", r.user))
            add(listOf("hostkey", r.hostKey))
            add(listOf("target", r.targetSerial))
            add(listOf("stick", r.stickSerial))
            add(listOf("image", r.image))
            add(listOf("sha256", r.sha256))
            add(listOf("bytes", r.bytes.toString()))
            add(listOf("stickkey", r.stickPub))
            add(listOf("challenge", challenge))
            add(listOf("expiration", expiration.toString()))
            // The override tag appears only when requested, and never as an "off" value.
            if (overrideHealthy) add(listOf("override", "healthy"))
        })

    fun unsignedRestore(pubkey: String, r: Request, challenge: String, createdAt: Long, overrideHealthy: Boolean): String {
        require(r.targetSerial != r.stickSerial) { "the restore disk and the image disk must differ" }
        require(validSerial(r.targetSerial) && validSerial(r.stickSerial)) { "unusable disk serial" }
        require(hex64(r.sha256) && hex64(r.stickPub)) { "image hash and stick key must be 64 lowercase hex" }
        require(r.hostKey.startsWith("SHA256:")) { "host key fingerprint must be SHA256:..." }
        require(listOf(r.host, r.user, r.image, challenge).all { Rescue.printable(it) }) { "values must be printable ASCII" }
        return buildJsonObject {
            put("pubkey", pubkey)
            put("created_at", createdAt)
            put("kind", KIND)
            // The expiration is createdAt + 600; for example, created at 1000 expires at 1600.
            put("tags", restoreTags(r, challenge, createdAt + TTL_SECS, overrideHealthy))
            put("content", "Restore SEQ1 onto ${r.host}: ERASE disk ${r.targetSerial}, image on disk ${r.stickSerial}")
        }.toString()
    }

    fun unsignedRescue(pubkey: String, server: String, challenge: String, createdAt: Long, overrideHealthy: Boolean): String {
        require(Rescue.printable(server) && Rescue.printable(challenge)) { "server and challenge must be printable ASCII" }
        return buildJsonObject {
            put("pubkey", pubkey)
            put("created_at", createdAt)
            put("kind", KIND)
            put("tags", tagArray(buildList {
                add(listOf("purpose", PURPOSE))
                add(listOf("step", "rescue"))
                add(listOf("host", server))
                add(listOf("challenge", challenge))
                add(listOf("expiration", (createdAt + TTL_SECS).toString()))
                if (overrideHealthy) add(listOf("override", "healthy"))
            }))
            put("content", "Put $server into Hetzner rescue and restart it")
        }.toString()
    }

    /** The signer must have signed exactly what we built. */
    fun checkSigned(signedJson: String, unsignedJson: String): JsonObject {
        // Any extra fields the signer adds, such as id and sig, are allowed; only the five fields
        // we built must match exactly.
        val s = runCatching { json.parseToJsonElement(signedJson).jsonObject }.getOrElse { error("The signer returned something that is not an event.") }
        val u = json.parseToJsonElement(unsignedJson).jsonObject
        for (k in listOf("pubkey", "created_at", "kind", "tags", "content"))
            // JsonElement equality is structural, so reordered, added or dropped tags count as a
            // change. This is why the tag order in restoreTags must stay fixed.
            check(s[k] == u[k]) { "The signer changed the request ($k). Not sent." }
        // This runs after the equality checks, so the verified fields are the ones we built. A
        // missing id or sig becomes an empty string and fails verification rather than throwing.
        check(
            NostrEvents.verify(
                s["pubkey"]!!.jsonPrimitive.content, s["created_at"]!!.jsonPrimitive.longOrNull ?: -1L,
                KIND, s["tags"]!!.jsonArray, s["content"]!!.jsonPrimitive.content,
                s["id"]?.jsonPrimitive?.contentOrNull.orEmpty(), s["sig"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            )
        ) { "The signed request does not verify. Not sent." }
        return s
    }

    /** The largest usable disk big enough to restore onto, and the smallest other usable disk that holds the image. */
    fun suggest(disks: List<Disk>, imageBytes: Long): Pair<Disk?, Disk?> {
        val usable = disks.filter { it.usable }
        val target = usable.filter { it.bytes >= MIN_TARGET_BYTES }.maxByOrNull { it.bytes }
        // The target is excluded so both roles never get the same disk. The smallest fitting disk
        // is chosen, leaving larger ones for the target. With no target, any usable disk may still
        // be the stick.
        val stick = usable.filter { it != target && it.bytes >= imageBytes }.minByOrNull { it.bytes }
        return target to stick
    }

    /** One block device. */
    data class Disk(val path: String, val bytes: Long, val model: String, val serial: String, val mounted: Boolean) {
        /**
         * This is decimal and truncating: 15_999_999_999 bytes shows as 15.
         */
        val gb get() = bytes / 1_000_000_000L
        /**
         * A disk whose serial fails validSerial can never be used, because unsignedRestore would
         * reject it.
         */
        val usable get() = validSerial(serial) && !mounted
    }

    /** Why this pair of disks can't be used, or `null` if it can. */
    fun pairProblem(target: Disk?, stick: Disk?, imageBytes: Long): String? = when {
        target == null -> "Pick the disk to restore onto."
        stick == null -> "Pick the disk that holds the restore image while it installs."
        // This compares serials, not whole Disk values, to match the serial check in
        // unsignedRestore.
        target.serial == stick.serial -> "The restore disk and the image disk must be different disks."
        !(target.usable && stick.usable) -> "That disk is in use or has no serial number."
        target.bytes < MIN_TARGET_BYTES -> "The restore disk must be at least 16 GB."
        stick.bytes < imageBytes -> "The image disk is smaller than the restore image."
        else -> null
    }
}

/// The Network Restore calls on [SessionsApi]; they reuse the same [AuthedHttp]
/// request path.
///
/// A relay refusal surfaces as a typed [NetRestoreRefused] carrying the relay's
/// own message, so the caller can show it rather than a generic HTTP blob. An
/// unauthorised error is re-thrown unchanged.

/** The string content of a JSON primitive, or null for a missing element, JSON null or a non-primitive. */
internal fun JsonElement?.str(): String? =
    (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull

/** [str] as a property, the form [NetJob] and [NetStatus] read. */
internal val JsonElement?.str: String? get() = str()

/** [str] as a plain function, the form [NetInspection] calls. */
@JvmName("strOf")
internal fun str(e: JsonElement?): String? = e.str()

private fun relayError(e: ApiException): Nothing {
    // The text after the first "→ " and then after the next space is parsed as the relay's JSON
    // body. For example, "POST /x → 400 {"error":"busy"}" yields {"error":"busy"}.
    val code = (e.message ?: "").substringAfter("→ ").substringAfter(' ')
    // A body that is not JSON, not an object, or has no string "error" falls back to the generic
    // HTTP message.
    val said = runCatching {
        json.parseToJsonElement(code).jsonObject["error"].str()
    }.getOrNull()
    throw NetRestoreRefused(e.status, said ?: "The relay answered HTTP ${e.status}.")
}

private suspend fun <T> refusals(block: suspend () -> T): T = try {
    block()
} catch (e: ApiException) {
    // Unauthorised errors pass through unchanged so the caller's auth handling still sees an
    // ApiException.
    if (e.isUnauthorised) throw e
    relayError(e)
}

/** The current server-side job, or null if none. A 404 maps to null rather
 *  than an error. */
suspend fun SessionsApi.netRestoreStatus(): NetStatus? {
    return try {
        NetStatus(json.parseToJsonElement(request("GET", "/api/netrestore/status")).jsonObject)
    } catch (e: ApiException) {
        // This call is not wrapped in refusals, so errors other than 404 surface as a raw
        // ApiException.
        if (e.status == 404) null else throw e
    }
}

/** Ask the server to inspect the given SSH login. */
suspend fun SessionsApi.netRestoreInspect(
    host: String,
    port: Int,
    user: String,
    password: String,
): NetInspection = refusals {
        val out = request(
            "POST", "/api/netrestore/inspect", buildJsonObject {
                put("host", host); put("port", port); put("user", user); put("password", password)
            },
        )
    NetInspection(json.parseToJsonElement(out).jsonObject)
}

/** Begin the restore, passing the signed event and the signed stick
 *  certificate. Returns the created job. */
suspend fun SessionsApi.netRestoreStart(
    signedEventJson: String,
    signedCertJson: String,
    password: String,
): NetJob = refusals {
        val out = request(
            "POST", "/api/netrestore/start", buildJsonObject {
                // The signed event and certificate are embedded as JSON objects, not strings.
                // Malformed input throws here, before any request is sent.
                put("event", json.parseToJsonElement(signedEventJson))
                put("stick_cert", json.parseToJsonElement(signedCertJson))
                put("password", password)
            },
        )
    // A reply without a "job" object throws NullPointerException, which refusals does not convert.
    NetJob(json.parseToJsonElement(out).jsonObject["job"]!!.jsonObject)
}

/** Cancel the running restore. */
suspend fun SessionsApi.netRestoreCancel() {
    refusals {
        request("POST", "/api/netrestore/cancel")
    }
}

/** List the Hetzner servers known to the relay; entries without an IP are
 *  dropped. */
suspend fun SessionsApi.hetznerServers(): List<HetznerServer> = refusals {
        val out = request("GET", "/api/netrestore/servers")
    // A missing or non-array "servers" gives an empty list, and non-object entries are skipped.
    val arr = json.parseToJsonElement(out).jsonObject["servers"] as? JsonArray
    (arr?.mapNotNull { element ->
            val o = element as? JsonObject ?: return@mapNotNull null
            HetznerServer(
                ip = o["ip"].str() ?: "",
                name = o["name"].str() ?: "",
                product = o["product"].str() ?: "",
                dc = o["dc"].str() ?: "",
                liveBox = (o["live_box"] as? JsonPrimitive)
                    ?.let { it.booleanOrNull == true } ?: false,
            )
        } ?: emptyList()).filter { it.ip.isNotEmpty() }
    }

/** Activate the rescue system of the signed server and return its rescue
 *  login. */
suspend fun SessionsApi.hetznerRescue(signedEventJson: String): RescueLogin = refusals {
        val out = request(
            "POST", "/api/netrestore/rescue", buildJsonObject {
                put("event", json.parseToJsonElement(signedEventJson))
            },
        )
        val o = json.parseToJsonElement(out).jsonObject
    // Port defaults to 22 and user to "root". A missing rescue password is reported as a 502
    // refusal.
    RescueLogin(
        host = o["host"].str() ?: "",
        port = o["port"]?.jsonPrimitive?.longOrNull?.toInt() ?: 22,
        user = o["user"].str() ?: "root",
        password = o["rescue_password"].str()
            ?: throw NetRestoreRefused(502, "Hetzner returned no rescue password."),
        next = o["next"].str() ?: "",
    )
    }
