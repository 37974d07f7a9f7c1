package net.midevio.sessions.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

import net.midevio.kit.core.AuthClient
import net.midevio.kit.core.AuthedHttp
import net.midevio.kit.core.NostrSigner
import net.midevio.kit.core.SessionToken

import okhttp3.OkHttpClient

class PrincipalApi(baseUrl: String, http: OkHttpClient, token: suspend () -> String) :
    AuthedHttp(baseUrl, http, token) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The `as JsonObject` casts here and in the other calls throw ClassCastException if the body
     * is an array or primitive.
     */
    suspend fun me(): JsonObject = json.parseToJsonElement(request("GET", "/api/principal/me")) as JsonObject

    // Views of the signed-in principal as derived by the server.
    suspend fun view(): JsonObject = json.parseToJsonElement(request("GET", "/api/principal/view")) as JsonObject

    // The agreement document the principal signs, as served by the backend.
    suspend fun agreement(): JsonObject = json.parseToJsonElement(request("GET", "/api/principal/agreement")) as JsonObject

    // Server-built unsigned agreement event for the typed name and consent; the client signs it.
    suspend fun agreementDraft(typedName: String, consent: Boolean): String {
        val body = buildJsonObject { put("typed_name", JsonPrimitive(typedName)); put("consent", JsonPrimitive(consent)) }
        val out = request("POST", "/api/principal/agreement/draft", body)
        // A missing or non-object "unsigned_event" fails with IllegalStateException. The object is
        // re-serialized to a JSON string so the client can sign that exact text.
        return (json.parseToJsonElement(out) as JsonObject)["unsigned_event"]?.let { it as? JsonObject }
            ?.toString() ?: error("no unsigned_event")
    }

    // Submits the client-signed agreement event.
    suspend fun agreementSign(signedEvent: String): JsonObject {
        // The signed event goes in as one JSON string field, not a nested object, so the server
        // receives the signed text unchanged.
        val body = buildJsonObject { put("event", JsonPrimitive(signedEvent)) }
        return json.parseToJsonElement(request("POST", "/api/principal/agreement/sign", body)) as JsonObject
    }

    // Support-view templates served by the backend.
    suspend fun supportViews(): JsonObject = json.parseToJsonElement(request("GET", "/api/principal/support-views")) as JsonObject

    // Server-served copy of the agreement.
    suspend fun agreementCopy(): JsonObject = json.parseToJsonElement(request("GET", "/api/principal/agreement/copy")) as JsonObject

    companion object {
        // Signs in against the principal session endpoint for the given product.
        suspend fun login(baseUrl: String, http: OkHttpClient, signer: NostrSigner, product: String): SessionToken =
            AuthClient(baseUrl, http, null, "/api/principal/session", product).login(signer)
    }
}
