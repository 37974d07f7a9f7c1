package net.midevio.sessions.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import net.midevio.kit.core.ApiException
import net.midevio.kit.core.AuthedHttp

/// The Network Restore calls on [SessionsApi]; they reuse the same [AuthedHttp]
/// request path.
///
/// A relay refusal surfaces as a typed [NetRestoreRefused] carrying the relay's
/// own message, so the caller can show it rather than a generic HTTP blob. An
/// unauthorised error is re-thrown unchanged.

/** The string content of a JSON primitive, or null for a missing element, JSON null or a non-primitive. */
internal fun JsonElement?.str(): String? =
    (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull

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
