// Stand-in for the kit's AuthedHttp (net.midevio.kit.core), written from its callers: the base of the
// project's API clients (core/SessionsApi.kt, core/PrincipalApi.kt), which call request(…), http,
// baseUrl, token() and wsUrl(…).
package net.midevio.kit.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP calls against [baseUrl] with the session token (from [token]) in the `x-session-token` header.
 */
open class AuthedHttp(
    val baseUrl: String,
    val http: OkHttpClient,
    private val tokenSource: suspend () -> String,
) {
    /** The current session token. */
    suspend fun token(): String = tokenSource()

    /** [path] on the server as a WebSocket URL (http → ws, https → wss). */
    fun wsUrl(path: String): String {
        val base = baseUrl.trimEnd('/')
        return when {
            base.startsWith("https://") -> "wss://" + base.removePrefix("https://")
            base.startsWith("http://") -> "ws://" + base.removePrefix("http://")
            else -> base
        } + path
    }

    /**
     * Sends [method] [path] and returns the response body text. [body] goes as JSON; [query] is added
     * to the URL; [params] are sent as a form body when there is no JSON body (otherwise added to the
     * URL). A non-2xx answer throws [ApiException] with the status and the body text.
     */
    suspend fun request(
        method: String,
        path: String,
        body: JsonElement? = null,
        query: Map<String, String>? = null,
        params: Map<String, String>? = null,
        extraHeaders: Map<String, String> = emptyMap(),
    ): String {
        val tok = token()
        val url = (baseUrl.trimEnd('/') + path).toHttpUrl().newBuilder().apply {
            query?.forEach { (k, v) -> addQueryParameter(k, v) }
            if (body != null) params?.forEach { (k, v) -> addQueryParameter(k, v) }
        }.build()
        val requestBody: RequestBody? = when {
            body != null -> body.toString().toRequestBody(JSON)
            params != null -> FormBody.Builder().apply { params.forEach { (k, v) -> add(k, v) } }.build()
            method == "POST" || method == "PUT" || method == "PATCH" -> ByteArray(0).toRequestBody(null)
            else -> null
        }
        val req = Request.Builder().url(url).method(method, requestBody).apply {
            if (tok.isNotEmpty()) header("x-session-token", tok)
            extraHeaders.forEach { (k, v) -> header(k, v) }
        }.build()
        return withContext(Dispatchers.IO) {
            http.newCall(req).execute().use { res ->
                val text = res.body.string()
                if (!res.isSuccessful) throw ApiException(res.code, "$method $path → ${res.code} ${text.take(300)}")
                text
            }
        }
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
