// Stand-in for the kit's AuthClient (net.midevio.kit.core), written from its callers: the Nostr login to a
// server (desktop/DesktopHost.kt, core/RescueRelay.kt, core/PrincipalApi.kt).
package net.midevio.kit.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Logs in to [baseUrl] + [sessionPath] with a NIP-98 style event (kind 27235, tags `u` and `method`,
 * plus `client` = [clientName] when given), signed by the signer and POSTed as the JSON body.
 * [clock] gives Unix seconds. [alreadyLoggedInError] names the server in refusal messages.
 */
class AuthClient(
    private val baseUrl: String,
    private val http: OkHttpClient,
    private val clock: (() -> Long)? = null,
    private val sessionPath: String = "/api/auth/session",
    private val clientName: String? = null,
    private val alreadyLoggedInError: String? = null,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Signs in as [signer]. A refusal with an `error` code throws [AuthError.Rejected], or
     * [AuthError.UnauthorisedPubkey] when the key itself is not accepted; other failures throw [ApiException].
     */
    suspend fun login(signer: NostrSigner): SessionToken {
        val url = baseUrl.trimEnd('/') + sessionPath
        val unsigned = buildJsonObject {
            put("pubkey", signer.pubkey)
            put("created_at", clock?.invoke() ?: (System.currentTimeMillis() / 1000))
            put("kind", 27235)
            putJsonArray("tags") {
                add(tag("u", url))
                add(tag("method", "POST"))
                clientName?.let { add(tag("client", it)) }
            }
            put("content", "")
        }
        val signed = signer.signEvent(unsigned.toString())
        val req = Request.Builder().url(url)
            .post(signed.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        val (code, text) = withContext(Dispatchers.IO) {
            http.newCall(req).execute().use { it.code to it.body.string() }
        }
        if (code in 200..299) {
            val token = json.decodeFromString(SessionToken.serializer(), text)
            return if (token.pubkey.isEmpty()) token.copy(pubkey = signer.pubkey) else token
        }
        val where = alreadyLoggedInError ?: "the server"
        val reason = runCatching {
            ((json.parseToJsonElement(text) as JsonObject)["error"] as JsonPrimitive).content
        }.getOrNull()
        when {
            code in 400..499 && reason in UNKNOWN_KEY -> throw AuthError.UnauthorisedPubkey(signer.pubkey, where)
            code in 400..499 && reason != null -> throw AuthError.Rejected(reason, where)
            else -> throw ApiException(code, "POST $sessionPath → $code ${text.take(300)}")
        }
    }

    private fun tag(name: String, value: String) =
        kotlinx.serialization.json.buildJsonArray { add(name); add(value) }

    private companion object {
        val UNKNOWN_KEY = setOf("unauthorised_pubkey", "unauthorized_pubkey", "unknown_pubkey", "pubkey_not_allowed")
    }
}
