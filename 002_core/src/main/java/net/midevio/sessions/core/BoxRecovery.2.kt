package net.midevio.sessions.core

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import net.midevio.kit.core.ApiException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Box recovery status, or `null` when the server answers 404. */
suspend fun SessionsApi.boxStatus(): BoxStatus? = try {
    BoxStatus(json.parseToJsonElement(request("GET", "/api/box/status")).jsonObject)
} catch (e: ApiException) {
    // Only 404 maps to null; every other failure propagates.
    if (e.status == 404) null else throw e
}

/** Submit the signed action with raw OkHttp and a 75 s read timeout. A 401 throws
 * [ApiException]; any other answer without `ok: true` comes back as [BoxActionResult.Refused]. */
suspend fun SessionsApi.boxAction(signedEventJson: String, dryRun: Boolean): BoxActionResult {
    val body = buildJsonObject {
        // The signed event is embedded as parsed JSON, not as a string, so malformed input throws
        // before any request is sent.
        put("event", json.parseToJsonElement(signedEventJson))
        put("dry_run", dryRun)
    }.toString()
    val tok = token()
    return withContext(Dispatchers.IO) {
        // Only the read timeout changes; the derived client keeps the shared client's other
        // settings.
        val client = http.newBuilder().readTimeout(75, TimeUnit.SECONDS).build()
        val req = Request.Builder().url(baseUrl.trimEnd('/') + "/api/box/action")
            .post(body.toRequestBody("application/json".toMediaType()))
            .apply { if (tok.isNotEmpty()) header("x-session-token", tok) }
            .build()
        client.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            // A body that is not a JSON object leaves obj null, so the error falls back to the
            // HTTP code.
            val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
            when {
                // 401 is the only status that throws, and it is checked before the ok test.
                res.code == 401 -> throw ApiException(401, "POST /api/box/action → 401 ${text.take(300)}")
                // A 2xx reply still counts as refused unless the body holds `ok` set to exactly
                // true.
                res.code !in 200..299 || obj?.get("ok")?.jsonPrimitive?.booleanOrNull != true ->
                    BoxActionResult.Refused(
                        status = res.code,
                        error = obj?.get("error")?.jsonPrimitive?.contentOrNull
                            ?: "The relay answered HTTP ${res.code}."
                    )
                else -> BoxActionResult.Done(
                    dryRun = obj?.get("dry_run")?.jsonPrimitive?.booleanOrNull == true,
                    calls = (obj?.get("calls") as? JsonArray)?.map { c ->
                        val o = c.jsonObject
                        "${o["method"]?.jsonPrimitive?.content} ${o["path"]?.jsonPrimitive?.content}"
                    } ?: emptyList(),
                    rescue = obj?.get("rescue_password")?.jsonPrimitive?.contentOrNull
                )
            }
        }
    }
}
