package net.midevio.sessions.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.midevio.kit.core.ApiException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * App-mode voice: the public transport (presign -> PUT -> inject) used for dictation. The client
 * uploads the voice note straight to R2, then injects via /api/voice-inject.
 *
 * Kept as top-level functions over [SessionsApi]'s raw `request()`.
 */

/** Fixed launch-surface target. */
const val VOICE_LAUNCH_TARGET = "launch"

/** POST /api/voice-launch {publicUrl, keyB64, rid}. */
suspend fun SessionsApi.voiceLaunch(publicUrl: String, keyB64: String, rid: String): VoiceLaunchResult {
    val res = request(
        "POST", "/api/voice-launch",
        buildJsonObject {
            put("publicUrl", publicUrl)
            put("keyB64", keyB64)
            put("rid", rid)
        },
    )
    return json.decodeFromString<VoiceLaunchResult>(VoiceLaunchResult.serializer(), res)
}

/** GET /api/voice-presign?scope=sessions&target=&rid=. */
suspend fun SessionsApi.presignDictation(target: String, rid: String): VoicePresign {
    val res = request(
        "GET", "/api/voice-presign",
        query = mapOf("scope" to "sessions", "target" to target, "rid" to rid),
    )
    return json.decodeFromString<VoicePresign>(VoicePresign.serializer(), res)
}

/**
 * Upload the note bytes straight to R2 via the presigned PUT. Raw bytes via OkHttp (the body isn't
 * JSON); throws [ApiException] on a non-successful response.
 */
suspend fun SessionsApi.putToR2(uploadUrl: String, payload: ByteArray) = withContext(Dispatchers.IO) {
    // The presigned URL goes to http directly rather than through request(), so the raw bytes are
    // sent as-is under a generic octet-stream type.
    val req = Request.Builder().url(uploadUrl)
        .put(payload.toRequestBody("application/octet-stream".toMediaType())).build()
    // execute() blocks, which is why this runs on Dispatchers.IO. use closes the response without
    // reading its body, and any non-2xx status throws with that status code.
    http.newCall(req).execute().use { r ->
        if (!r.isSuccessful) throw ApiException(r.code, "R2 PUT failed: ${r.code}")
    }
}

/**
 * POST /api/voice-inject {scope:'sessions', target, publicUrl, keyB64, rid} -> {inject_failed}.
 * Returns true when the response reports `inject_failed:false`.
 */
suspend fun SessionsApi.injectDictation(target: String, publicUrl: String, keyB64: String, rid: String): Boolean {
    val body = buildJsonObject {
        // Same fixed scope as the presign query, so both steps address the same sessions target.
        put("scope", "sessions")
        put("target", target)
        put("publicUrl", publicUrl)
        put("keyB64", keyB64)
        put("rid", rid)
    }
    val res = request("POST", "/api/voice-inject", body)
    // True only when the server reports inject_failed as false, so a caller treats a false result
    // as a failed injection.
    return !json.decodeFromString<VoiceInjectResult>(VoiceInjectResult.serializer(), res).inject_failed
}
