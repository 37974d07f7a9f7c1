/*
 * Shared helpers for the core tests. They provide a mock HTTP server on a free loopback port, a
 * SessionsApi aimed at it, and queued JSON answers and WebSocket upgrades. Small HKDF-SHA256,
 * ChaCha20-Poly1305 and age routines let a test play the far end of an encrypted channel.
 */
package net.midevio.sessions.core

import java.net.InetAddress
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonElement
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.math.ec.rfc7748.X25519

val http = OkHttpClient()

/**
 * Port 0 lets the OS choose a free port, so tests do not clash.
 */
fun localServer() = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

/**
 * Every request from this api carries the same fixed token, tok unless given.
 */
fun MockWebServer.api(token: String = "tok") = SessionsApi(url("/").toString(), http) { token }

/**
 * Answers are served in the order queued, one per request.
 */
fun MockWebServer.answer(code: Int, body: String = "{}") = enqueue(MockResponse(code = code, body = body))

/** A WebSocket upgrade whose server side sends [frames] once open and hands what it receives to [received]. */
fun MockWebServer.socket(frames: List<String>, received: (String) -> Unit = {}) = enqueue(
    MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
        // All frames go out as soon as the upgrade completes, before the client sends anything.
        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) = frames.forEach { webSocket.send(it) }
        override fun onMessage(webSocket: WebSocket, text: String) = received(text)
        // Answering the close completes the handshake so the client's socket can shut down.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
    }).build(),
)

fun RecordedRequest.jsonBody(): JsonElement = json.parseToJsonElement(body!!.utf8())

fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)

/**
 * Always 32 bytes, the ChaCha20-Poly1305 key size.
 */
fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray): ByteArray = ByteArray(32).also {
    HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(ikm, salt, info)) }.generateBytes(it, 0, 32)
}

fun chacha(encrypt: Boolean, key: ByteArray, nonce: ByteArray, input: ByteArray): ByteArray {
    val c = ChaCha20Poly1305().apply { init(encrypt, AEADParameters(KeyParameter(key), 128, nonce)) }
    // With a 128-bit tag, sealing adds 16 bytes and opening removes them.
    val out = ByteArray(c.getOutputSize(input.size))
    c.doFinal(out, c.processBytes(input, 0, input.size, out, 0))
    return out
}

/**
 * Age v1 encryption to one X25519 recipient (https://age-encryption.org/v1), the binary format, for
 * payloads under one 64 KiB chunk. [recipient] is the raw 32-byte X25519 public key.
 */
fun ageEncrypt(plain: ByteArray, recipient: ByteArray): ByteArray {
    // Larger input would need further chunks with rising counters, which this routine does not
    // write.
    require(plain.size <= 64 * 1024)
    val rng = SecureRandom()
    val fileKey = ByteArray(16).also(rng::nextBytes)
    val eph = ByteArray(32).also { X25519.generatePrivateKey(rng, it) }
    val share = ByteArray(32).also { X25519.generatePublicKey(eph, 0, it, 0) }
    val shared = ByteArray(32).also { X25519.calculateAgreement(eph, 0, recipient, 0, it, 0) }
    // Salt is the ephemeral share followed by the recipient key; Age.decrypt rebuilds the same
    // salt from the identity's side.
    val wrapKey = hkdf(shared, share + recipient, "age-encryption.org/v1/X25519".toByteArray())
    val u64 = Base64.getEncoder().withoutPadding()
    val head = "age-encryption.org/v1\n-> X25519 ${u64.encodeToString(share)}\n" +
        u64.encodeToString(chacha(true, wrapKey, ByteArray(12), fileKey)) + "\n---"
    val mac = Mac.getInstance("HmacSHA256").run {
        // The MAC covers the header up to and including ---, keyed from the file key with an empty
        // salt.
        init(SecretKeySpec(hkdf(fileKey, ByteArray(0), "header".toByteArray()), "HmacSHA256"))
        doFinal(head.toByteArray())
    }
    val nonce = ByteArray(16).also(rng::nextBytes)
    // The single chunk is also the last one: counter 0 with the final nonce byte set to 1.
    val lastChunk = ByteArray(12).also { it[11] = 1 }
    val payload = chacha(true, hkdf(fileKey, nonce, "payload".toByteArray()), lastChunk, plain)
    // After --- come a space and the MAC, then the 16-byte payload nonce and the sealed chunk.
    return "$head ${u64.encodeToString(mac)}\n".toByteArray() + nonce + payload
}
