package net.midevio.sessions.core

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import net.midevio.kit.core.ApiException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Base address of the rescue relay. */
const val RESCUE_RELAY_BASE = "https://rescue-relay.example"

// Lists the hosts reachable through the rescue relay.
suspend fun SessionsApi.rescueHosts(): List<RescueHost> =
    json.decodeFromString<RescueHostsResponse>(request("GET", "/api/rescue/hosts")).hosts

/**
 * Forward a signed grant event to the named host and surface the
 * host's verdict.
 *
 * Posts to `/api/rescue/grant` on [SessionsApi.baseUrl] with a 75 s
 * read timeout, sending the session token as `x-session-token` when
 * one is available.
 *
 *  - [GrantResult.Granted] — 200 with `{ok:'true'}`; carries
 *    `expires_at` / `touch`.
 *  - [GrantResult.Refused] — any other answer, with the HTTP status
 *    and the relay's `error` / `reason` text, or a fallback message.
 *
 * Throws [ApiException] 401 when the relay answers 401.
 */
suspend fun SessionsApi.rescueGrant(hostId: String, signedEventJson: String): GrantResult {
    // Embed the signed event as a parsed JSON object, not an escaped string.
    val event = json.parseToJsonElement(signedEventJson).jsonObject
    val body = buildJsonObject {
        put("host", hostId)
        put("event", event)
    }.toString()
    val tok = token()
    return withContext(Dispatchers.IO) {
        // Derives a client for this call only, with a read timeout longer than the 60 s named in
        // the 504 message.
        val client = http.newBuilder()
            .readTimeout(75, TimeUnit.SECONDS)
            .build()
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/rescue/grant")
            .post(body.toRequestBody("application/json".toMediaType()))
            .apply { if (tok.isNotEmpty()) header("x-session-token", tok) }
            .build()

        // use closes the response on every branch, including the 401 throw.
        client.newCall(req).execute().use { res ->
            val bodyText = res.body?.string() ?: ""
            // A body that is not JSON or not an object gives null rather than throwing, so the
            // answer falls through to the status-based message.
            val parsed = runCatching { json.parseToJsonElement(bodyText).jsonObject }.getOrNull()
            when {
                // Checked before the success branch so an auth failure is always thrown as
                // ApiException and never reported as a Refused result.
                res.code == 401 ->
                    throw ApiException(401, "POST /api/rescue/grant → 401 ${bodyText.take(300)}")
                // contentOrNull accepts both JSON true and the string "true"; any other value, or
                // a missing key, counts as a refusal even on 2xx.
                res.isSuccessful && parsed?.get("ok")?.jsonPrimitive?.contentOrNull == "true" ->
                    GrantResult.Granted(
                        expiresAt = parsed["expires_at"]?.jsonPrimitive?.longOrNull,
                        touch = parsed["touch"]?.jsonPrimitive?.contentOrNull == "true",
                    )
                else -> {
                    // "error" wins over "reason"; when neither is present the message comes from
                    // the status code.
                    val code = parsed?.get("error")?.jsonPrimitive?.contentOrNull
                        ?: parsed?.get("reason")?.jsonPrimitive?.contentOrNull
                    GrantResult.Refused(res.code, code ?: when (res.code) {
                        404 -> "That server is no longer connected to the relay."
                        504 -> "The server did not answer the grant within 60 s."
                        else -> "The relay answered HTTP ${res.code}."
                    })
                }
            }
        }
    }
}
