package net.midevio.sessions.core

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import net.midevio.kit.core.ApiException
import net.midevio.kit.core.NostrEvents
import net.midevio.kit.core.hexToBytes
import net.midevio.kit.core.sha256

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Rescue pairing: derives a 6-digit code from a host's public key (`eph`), and builds
 * and checks the signed grant event for it.
 */
internal object Rescue {

    /** Event kind of a rescue grant. */
    const val GRANT_KIND = 27302
    /** Names exactly what this grant authorises. */
    const val GRANT_PURPOSE = "seq1-rescue-grant/1"
    /** Lifetime of a grant in seconds. */
    const val GRANT_TTL_SECS = 3600L

    /**
     * The 6-digit code for a host's printed pubkey: the first four bytes of
     * `sha256(eph)`, as an integer mod 1,000,000, zero-padded to SIX.
     */
    fun pairingCode(ephHex: String): String {
        // Surrounding spaces and uppercase hex give the same code as the lowercase form.
        val eph = ephHex.trim().lowercase()
        require(eph.length == 64 && eph.all { it in '0'..'9' || it in 'a'..'f' }) {
            "eph is not 32 bytes of hex"
        }
        val d = sha256(hexToBytes(eph))
        // Masking with 0xFF stops negative bytes from sign-extending, and in a Long the byte
        // shifted by 24 stays positive, so n runs from 0 to 4,294,967,295.
        val n =
            (((d[0].toLong() and 0xFF) shl 24) or
                ((d[1].toLong() and 0xFF) shl 16) or
                ((d[2].toLong() and 0xFF) shl 8) or
                (d[3].toLong() and 0xFF))
        // For example, n = 4,294,967,295 gives "967295" and n = 42 gives "000042", so every code
        // has exactly six digits.
        return "%06d".format(n % 1_000_000L)
    }

    /** The code as typed, reduced to its digits. */
    fun normaliseCode(typed: String): String = typed.filter { it.isDigit() }

    /**
     * The hosts whose pairing code matches the typed code; empty unless the typed
     * code has six digits.
     */
    fun hostsForCode(hosts: List<RescueHost>, typed: String): List<RescueHost> {
        val code = normaliseCode(typed)
        // Separators are dropped first, so "123 456" is checked as "123456", while "12345" matches
        // no host.
        if (code.length != 6) return emptyList()
        // A host whose eph is malformed matches nothing instead of aborting the search.
        return hosts.filter { h -> runCatching { pairingCode(h.eph) }.getOrNull() == code }
    }

    /**
     * Text that makes it into the grant event's tags and content verbatim, so it is
     * held to non-empty printable ASCII, and never a quote or backslash.
     */
    fun printable(s: String): Boolean = s.isNotEmpty() && s.all { it.code in 0x20..0x7E && it != '"' && it != '\\' }

    fun grantTags(ephHex: String, code: String, fp: String, e2eHex: String, expiresAt: Long): JsonArray =
        JsonArray(
            listOf(
                listOf("purpose", GRANT_PURPOSE),
                listOf("eph", ephHex),
                listOf("code", code),
                listOf("host", fp),
                listOf("e2e", e2eHex),
                listOf("expiration", expiresAt.toString()),
            ).map { list -> JsonArray(list.map { JsonPrimitive(it) }) },
        )

    fun grantContent(fp: String): String = "Open a rescue terminal on $fp"

    /**
     * The unsigned grant event as JSON. The values that go into its tags must be
     * printable ASCII.
     */
    fun unsignedGrant(
        pubkey: String,
        ephHex: String,
        code: String,
        fp: String,
        e2eHex: String,
        createdAt: Long,
        expiresAt: Long,
    ): String {
        // pubkey is not held to this rule.
        require(listOf(ephHex, code, fp, e2eHex).all(::printable)) { "grant values must be printable ASCII" }
        return buildJsonObject {
            put("pubkey", pubkey)
            put("created_at", createdAt)
            put("kind", GRANT_KIND)
            put("tags", grantTags(ephHex, code, fp, e2eHex, expiresAt))
            put("content", grantContent(fp))
        }.toString()
    }

    /**
     * Check the signed grant against the one we built before it is published.
     *
     * The signed event is held against the unsigned one field by field, as JSON
     * values, so "the same" is the same tree rather than the same bytes. Only then
     * is the signature verified.
     */
    fun checkSignedGrant(signedJson: String, unsignedJson: String): JsonObject {
        // Signer output that does not parse, or is not an object, becomes a readable error rather
        // than a parse exception.
        val s =
            runCatching { json.parseToJsonElement(signedJson).jsonObject }.getOrNull()
                ?: error("The signer returned something that is not an event.")
        val u = json.parseToJsonElement(unsignedJson).jsonObject
        for (k in listOf("pubkey", "created_at", "kind", "tags", "content")) {
            // JsonObject equality ignores key order and whitespace, but a number and the same
            // digits as a quoted string are not equal.
            if (s[k] != u[k]) error("The signer changed the grant ($k). Not sent.")
        }
        check(
            NostrEvents.verify(
                s["pubkey"]!!.jsonPrimitive.content,
                s["created_at"]!!.jsonPrimitive.longOrNull ?: -1L,
                GRANT_KIND,
                s["tags"]!!.jsonArray,
                s["content"]!!.jsonPrimitive.content,
                s["id"]?.jsonPrimitive?.contentOrNull ?: "",
                s["sig"]?.jsonPrimitive?.contentOrNull ?: "",
            ),
        ) { "The signed grant does not verify. Not sent." }
        // The signer's parsed event is returned, not the unsigned one.
        return s
    }
}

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
                        touched = parsed["touch"]?.jsonPrimitive?.contentOrNull == "true",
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
