package net.midevio.sessions.core

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import net.midevio.kit.core.ApiException
import net.midevio.kit.core.BackoffPolicy
import net.midevio.kit.core.ClientReport
import net.midevio.kit.core.ReconnectingSocket
import net.midevio.kit.core.VoiceCrypto

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Input without a label still decodes, because label defaults to null.
 */
@Serializable
public data class PrincipalChat(
    /** Chat key. */
    val name: String,
    /** Optional human-readable label. */
    val label: String? = null,
)

// ─── list + command ──────────────────────────────────────────────────────────

/**
 * Live chat list from the principal state socket, reconnecting with the state
 * backoff. Each connection attempt fetches a fresh token and sends it as the
 * `x-session-token` header. Frames that fail to parse or are not `state` frames
 * are skipped.
 */
fun PrincipalApi.chatList(onClosed: (Int) -> Unit = {}): Flow<List<PrincipalChat>> {
    // Holds the token that the url lambda fetches for each connection attempt. The interceptor
    // reads it on every request, so each handshake carries the most recent token.
    val current = AtomicReference("")
    val client = http.newBuilder()
        .addInterceptor(Interceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("x-session-token", current.get()).build())
        })
        .build()
    // The token is stored before the URL is returned, so it is already in place when the
    // interceptor builds the handshake request.
    val socket = ReconnectingSocket(
        client,
        url = {
            current.set(token())
            wsUrl("/api/principal/state/ws")
        },
        policy = BackoffPolicy.STATE,
    )
    // The first mapNotNull drops frames that fail to parse. The second drops parsed frames whose
    // type is not "state".
    return socket.frames(onClosed = onClosed).mapNotNull { raw ->
        runCatching { json.decodeFromString(PrincipalStateFrame.serializer(), raw) }.getOrNull()
    }.mapNotNull { it.sessions.takeIf { _ -> it.type == "state" } }
}

/** Open a fresh chat and return its session name. */
suspend fun PrincipalApi.launchChat(): String {
    val out = request("POST", "/api/principal/sessions", buildJsonObject { })
    return json.parseToJsonElement(out).jsonObject["session"]?.jsonPrimitive?.contentOrNull
        ?: throw IllegalStateException("no session in the answer")
}

/** Close a chat tab. */
suspend fun PrincipalApi.closeChat(name: String) {
    request("DELETE", "/api/principal/sessions/$name")
}

/** Set (or, with a null label, clear) a chat's title. */
suspend fun PrincipalApi.renameChat(name: String, label: String?) {
    request(
        "PATCH", "/api/principal/sessions/$name/label",
        buildJsonObject { put("label", label?.let(::JsonPrimitive) ?: JsonNull) },
    )
}

/**
 * Send one turn. `attachments` are the ones returned by [uploadAttachment]; they
 * are only sent when there are any.
 */
suspend fun PrincipalApi.sendChat(session: String, text: String, attachments: List<PrincipalAttachment> = emptyList()) {
    request("POST", "/api/principal/chat/send", buildJsonObject {
        put("session", JsonPrimitive(session))
        put("text", JsonPrimitive(text))
        // The key is left out entirely when there are no attachments.
        if (attachments.isNotEmpty()) put("attachments", json.encodeToJsonElement(ListSerializer(PrincipalAttachment.serializer()), attachments))
    })
}

// ─── voice ───────────────────────────────────────────────────────────────────
// Capture → seal (VoiceCrypto) → upload to the presigned URL → inject/launch.
// The composite [dictate] chains these calls.

/** Presign target used when a dictation opens a fresh chat. */
const val PRINCIPAL_VOICE_LAUNCH = "launch"

suspend fun PrincipalApi.presignVoice(target: String, rid: String): VoicePresign =
    json.decodeFromString(VoicePresign.serializer(), request(
        "POST", "/api/principal/voice/presign",
        buildJsonObject { put("target", JsonPrimitive(target)); put("rid", JsonPrimitive(rid)) },
    ))

/** PUT bytes to a presigned URL on the IO dispatcher; a non-2xx answer throws [ApiException]. */
suspend fun PrincipalApi.putPresigned(url: String, bytes: ByteArray, mime: String) {
    withContext(Dispatchers.IO) {
        val req = okhttp3.Request.Builder().url(url)
            .put(bytes.toRequestBody(mime.toMediaType())).build()
        http.newCall(req).execute().use { res ->
            if (!res.isSuccessful) throw ApiException(res.code, "upload failed (${res.code})")
        }
    }
}

private suspend fun PrincipalApi.voiceCall(path: String, session: String?, publicUrl: String, keyB64: String, rid: String): PrincipalVoiceResult {
    val out = request("POST", path, buildJsonObject {
        // Left out for voiceLaunch, which passes a null session.
        session?.let { put("session", JsonPrimitive(it)) }
        put("publicUrl", JsonPrimitive(publicUrl))
        put("keyB64", JsonPrimitive(keyB64))
        put("rid", JsonPrimitive(rid))
    })
    return json.decodeFromString(PrincipalVoiceResult.serializer(), out)
}

/** Inject a sealed, uploaded utterance into a chat. Throws [ApiException]; 409 = busy. */
suspend fun PrincipalApi.voiceInject(session: String, publicUrl: String, keyB64: String, rid: String): PrincipalVoiceResult = voiceCall("/api/principal/voice/inject", session, publicUrl, keyB64, rid)

/** Open a fresh chat seeded with a sealed voice utterance. There is no `session` to send. */
suspend fun PrincipalApi.voiceLaunch(publicUrl: String, keyB64: String, rid: String): PrincipalVoiceResult = voiceCall("/api/principal/voice/launch", null, publicUrl, keyB64, rid)

/**
 * Seal, upload, and submit one dictated utterance. `session = null` opens a fresh
 * chat. Retries a 409 (busy) every [pollMs], but only while no more than [maxWaitMs]
 * of wall clock have passed since the upload. The rid used for the presign is the
 * one submitted.
 */
suspend fun PrincipalApi.dictate(session: String?, audio: ByteArray, pollMs: Long = 5_000, maxWaitMs: Long = 240_000): PrincipalVoiceResult {
    val sealed = VoiceCrypto.seal(audio)
    // A dashless UUID, 32 hex characters. This same rid goes to the presign and to every inject or
    // launch retry.
    val rid = java.util.UUID.randomUUID().toString().replace("-", "")
    // A null session presigns against the launch target, which matches voiceLaunch below.
    val presign = presignVoice(session ?: PRINCIPAL_VOICE_LAUNCH, rid)
    putPresigned(presign.uploadUrl, sealed.payload, "application/octet-stream")
    // The deadline starts only after the upload, so presign and upload time do not count against
    // maxWaitMs.
    val deadline = System.currentTimeMillis() + maxWaitMs
    while (true) {
        try {
            return if (session != null) voiceInject(session, presign.publicUrl, sealed.keyB64, rid)
            else voiceLaunch(presign.publicUrl, sealed.keyB64, rid)
        } catch (e: ApiException) {
            // Only a 409 within the deadline is retried; any other status, or a 409 after the
            // deadline, is rethrown. With the defaults (5 s poll, 240 s wait) and instant calls,
            // that is about 49 attempts. The last retry can start up to one pollMs after the
            // deadline.
            if (e.status == 409 && System.currentTimeMillis() <= deadline) { delay(pollMs); continue }
            throw e
        }
    }
}

// ─── file / photo transport ──────────────────────────────────────────────────

/**
 * Upload a file. The server answers with a presigned PUT URL and a public URL;
 * this puts the bytes at the presigned URL and returns the attachment pointing at
 * the public one.
 */
suspend fun PrincipalApi.uploadAttachment(session: String, name: String, mime: String, bytes: ByteArray): PrincipalAttachment {
    val out = request("POST", "/api/principal/upload-presigned", buildJsonObject {
        put("session", JsonPrimitive(session)); put("fileName", JsonPrimitive(name))
        put("fileType", JsonPrimitive(mime)); put("fileSize", JsonPrimitive(bytes.size))
    })
    val j = json.parseToJsonElement(out).jsonObject
    // Both URLs must be present before any bytes are uploaded.
    val presigned = j["presignedUrl"]?.jsonPrimitive?.contentOrNull ?: throw IllegalStateException("no upload address")
    val publicUrl = j["publicUrl"]?.jsonPrimitive?.contentOrNull ?: throw IllegalStateException("no upload address")
    putPresigned(presigned, bytes, mime)
    return PrincipalAttachment(url = publicUrl, name = name, mime = mime, size = bytes.size.toLong())
}

// ─── governor reporting ───────────────────────────────────────────────────────

/** Send a [ClientReport] to the server. Errors propagate like every other call here. */
suspend fun PrincipalApi.clientReport(report: ClientReport) {
    request("POST", "/api/principal/client-report", json.encodeToJsonElement(ClientReport.serializer(), report).jsonObject)
}

// ─── NEW MESSAGES, as they arrive (SSE) ──────────────────────────────────────
// `text/event-stream` frames over a plain GET, parsed by hand off the raw body.
// The blocking read runs inside `runInterruptible`; cancelling the collector
// cancels the call, which closes the socket the read is blocked on. Every
// attempt fetches a fresh token and reads [since] again.
// Non-2xx answers are reported through `onStatus`; any failure other than
// cancellation is retried after two seconds, never thrown.

fun PrincipalApi.principalChatMessages(session: String, since: () -> Long? = { null }, onStatus: (Int) -> Unit = {}): Flow<ChatMessage> = channelFlow {
    // A read timeout of 0 disables it, so an idle stream is not cut off. A derived client keeps
    // the shared one's timeouts unchanged.
    val streamClient = http.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build()
    while (isActive) {
        try {
            // A new token and since() are read on every attempt, so a reconnect resumes from the
            // caller's current position.
            val tok = token(); val url = "${baseUrl.trimEnd('/')}/api/principal/chat/stream".toHttpUrl().newBuilder()
                .addQueryParameter("session", session).apply { since()?.let { addQueryParameter("since", it.toString()) } }.build()
            val call = streamClient.newCall(
                Request.Builder().url(url).header("x-session-token", tok).header("Accept", "text/event-stream").build(),
            )
            // Cancelling the call on cancellation closes the socket, which is what unblocks
            // readUtf8Line.
            val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
                try { awaitCancellation() } finally { call.cancel() }
            }
            try {
                // A suspending read is not used here.
                runInterruptible(Dispatchers.IO) {
                    call.execute().use { res ->
                        onStatus(res.code)
                        // On a non-2xx answer the body is never read, and the attempt ends in the
                        // two-second delay.
                        if (res.isSuccessful) res.body?.source()?.let { src ->
                            while (true) {
                                // A null line means the stream ended. The attempt then ends
                                // normally and reconnects after the delay.
                                val line = src.readUtf8Line() ?: break
                                // Only data lines are parsed, each one on its own. Event, id,
                                // comment and blank lines are skipped.
                                if (!line.startsWith("data:")) continue
                                // The block is not suspending, so it uses trySendBlocking instead of send.
                                // Lines that fail to decode are dropped.
                                runCatching { json.decodeFromString(ChatMessage.serializer(), line.removePrefix("data:").trim()) }.onSuccess { trySendBlocking(it) }
                            }
                        }
                    }
                }
            } finally {
                // Runs on every exit, including cancellation and interrupt, so the connection is
                // always released.
                watcher.cancel()
                call.cancel()
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the collector stops the loop. All other exceptions are
            // swallowed and retried.
            throw e
        } catch (_: Exception) {
        }
        // Applies after every attempt, failed or cleanly ended, so reconnects never happen more
        // than once every two seconds.
        delay(2_000)
    }
}.flowOn(Dispatchers.IO)
