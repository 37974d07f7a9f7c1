package net.midevio.sessions.core

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.midevio.kit.core.ApiException
import net.midevio.kit.core.AuthedHttp
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class SessionsApi(baseUrl: String, authToken: String, clientId: String) :
    AuthedHttp(baseUrl, authToken, clientId) {

    // Audio transcription; IO errors, 5xx and 429 are retried with doubling backoff
    // (capped at 15s) as long as the next attempt still fits within deadlineMs.
    suspend fun transcribe(audio: ByteArray, mime: String, deadlineMs: Long = 180_000): String {
        val started = System.currentTimeMillis()
        var delayMs = 2_000L
        while (true) {
            // CancellationException is rethrown first so cancelling the caller stops the loop
            // instead of being counted as a retryable failure.
            try {
                return transcribeOnce(audio, mime)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                val retryable = e is IOException ||
                    (e is ApiException && (e.status >= 500 || e.status == 429))
                // Gives up if elapsed time plus the next wait would pass deadlineMs, so no attempt
                // starts after the deadline.
                if (!retryable || System.currentTimeMillis() - started + delayMs > deadlineMs) throw e
                delay(delayMs)
                // Waits run 2s, 4s, 8s, then 15s each time after that.
                delayMs = (delayMs * 2).coerceAtMost(15_000L)
            }
        }
    }

    private suspend fun transcribeOnce(audio: ByteArray, mime: String): String {
        val tok = token()
        return withContext(Dispatchers.IO) {
            val req = Request.Builder().url("$baseUrl/api/transcribe")
                .header("x-session-token", tok)
                .post(audio.toRequestBody(mime.toMediaType())).build()
            http.newCall(req).execute().use { res ->
                val body = res.body?.string().orEmpty()
                // A body that is not a JSON object gives null here, so an error message then
                // carries only the status code.
                val o = runCatching { json.parseToJsonElement(body) as JsonObject }.getOrNull()
                val text = (o?.get("text") as? JsonPrimitive)?.content
                val error = (o?.get("error") as? JsonPrimitive)?.content
                when {
                    // A successful reply with missing or blank text counts as nothing heard, the
                    // same as a 422 "empty transcript".
                    res.isSuccessful -> text?.takeIf { it.isNotBlank() } ?: throw NothingHeardException()
                    res.code == 422 && error == "empty transcript" -> throw NothingHeardException()
                    else -> throw ApiException(res.code,
                        "transcription failed (${res.code}${if (error != null) ": $error" else ""})")
                }
            }
        }
    }

    /** Uploads the bytes through a presigned PUT URL; returns the public url. */
    suspend fun uploadFile(name: String, mime: String, bytes: ByteArray): String {
        val presign = request("POST", "/api/upload-r2-presigned", buildJsonObject {
            put("fileName", name); put("fileType", mime); put("fileSize", bytes.size)
        }).let { json.parseToJsonElement(it) as JsonObject }
        // The cast throws if either URL is missing or is not a primitive.
        val put = (presign["presignedUrl"] as JsonPrimitive).content
        val public = (presign["publicUrl"] as JsonPrimitive).content
        withContext(Dispatchers.IO) {
            // No session header is sent on this PUT to the presigned URL.
            val req = Request.Builder().url(put).put(bytes.toRequestBody(mime.toMediaType())).build()
            http.newCall(req).execute().use { if (!it.isSuccessful) throw ApiException(it.code, "upload failed (${it.code})") }
        }
        return public
    }
}
