// Stand-in for the kit's Age (net.midevio.kit.core), written from its callers: app/recover/Recover.kt,
// DiskUnlock.kt, YubiKeyUnlock.kt and app/sign/YubiKeyOpener.kt read and decrypt age v1 files
// (https://age-encryption.org/v1) with X25519 identities or a file key found elsewhere (YubiKey).
package net.midevio.kit.core

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.math.ec.rfc7748.X25519

/** Reading and decrypting age v1 files (binary, not armored). */
object Age {
    class AgeException(message: String) : Exception(message)

    /** One recipient stanza of the header: `-> tag args…` and its body. */
    class Stanza(val tag: String, val args: List<String>, val body: ByteArray)

    private const val VERSION = "age-encryption.org/v1"
    private const val CHUNK = 64 * 1024
    private val IDENTITY = Regex("AGE-SECRET-KEY-1[02-9AC-HJ-NP-Z]{58}", RegexOption.IGNORE_CASE)

    /** The recipient stanzas of [file]'s header; throws [AgeException] when the header does not parse. */
    fun stanzas(file: ByteArray): List<Stanza> = header(file).stanzas

    /** Decrypts [file] with an X25519 identity (`AGE-SECRET-KEY-1…`). */
    fun decrypt(file: ByteArray, identity: String): ByteArray {
        val (hrp, secret) = runCatching { Bech32.decode(identity.trim()) }.getOrNull()
            ?: throw AgeException("not an age identity")
        if (hrp != "age-secret-key-" || secret.size != 32) throw AgeException("not an age identity")
        val ours = ByteArray(32).also { X25519.generatePublicKey(secret, 0, it, 0) }
        for (s in header(file).stanzas) {
            if (s.tag != "X25519") continue
            if (s.args.size != 1 || s.body.size != 32) throw AgeException("invalid X25519 stanza")
            val share = b64Decode(s.args[0])
            if (share.size != 32) throw AgeException("invalid X25519 stanza")
            val shared = ByteArray(32)
            if (!X25519.calculateAgreement(secret, 0, share, 0, shared, 0)) throw AgeException("invalid X25519 stanza")
            val wrapKey = hkdf(shared, share + ours, "age-encryption.org/v1/X25519")
            val fileKey = aeadOpen(wrapKey, ByteArray(12), s.body) ?: continue
            return decryptWith(file) { fileKey }
        }
        throw AgeException("no identity matched any of the recipients")
    }

    /** Decrypts [file] with its file key, as given by [fileKey]: checks the header MAC, then opens the payload. */
    fun decryptWith(file: ByteArray, fileKey: () -> ByteArray): ByteArray {
        val h = header(file)
        val key = fileKey()
        val mac = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(hkdf(key, ByteArray(0), "header"), "HmacSHA256"))
            doFinal(h.macInput)
        }
        if (!java.security.MessageDigest.isEqual(mac, h.mac)) throw AgeException("header MAC mismatch (wrong file key?)")
        if (file.size - h.payloadStart < 16) throw AgeException("payload too short")
        val nonce = file.copyOfRange(h.payloadStart, h.payloadStart + 16)
        val streamKey = hkdf(key, nonce, "payload")
        val out = java.io.ByteArrayOutputStream()
        var pos = h.payloadStart + 16
        var counter = 0L
        while (true) {
            val left = file.size - pos
            val last = left <= CHUNK + 16
            val len = if (last) left else CHUNK + 16
            if (len < 16 || (last && len == 16 && counter > 0)) throw AgeException("payload truncated")
            val chunkNonce = ByteArray(12)
            for (i in 0 until 8) chunkNonce[10 - i] = (counter ushr (8 * i)).toByte()
            if (last) chunkNonce[11] = 1
            val plain = aeadOpen(streamKey, chunkNonce, file.copyOfRange(pos, pos + len))
                ?: throw AgeException("payload corrupted")
            out.write(plain)
            pos += len
            counter++
            if (last) return out.toByteArray()
        }
    }

    /** The first age X25519 identity (`AGE-SECRET-KEY-1…`, any case) in [text] whose checksum holds, upper-cased; or null. */
    fun findIdentity(text: String): String? = IDENTITY.findAll(text).map { it.value.uppercase() }.firstOrNull { id ->
        runCatching { Bech32.decode(id) }.getOrNull()?.let { (hrp, data) -> hrp == "age-secret-key-" && data.size == 32 } == true
    }

    private class Header(val stanzas: List<Stanza>, val macInput: ByteArray, val mac: ByteArray, val payloadStart: Int)

    private fun header(file: ByteArray): Header {
        var pos = 0
        fun line(): String {
            var end = pos
            while (end < file.size && file[end] != '\n'.code.toByte()) end++
            if (end == file.size) throw AgeException("not an age file (header ends early)")
            val s = String(file, pos, end - pos, Charsets.ISO_8859_1)
            pos = end + 1
            return s
        }
        if (line() != VERSION) throw AgeException("not an age v1 file")
        val stanzas = mutableListOf<Stanza>()
        while (true) {
            val start = pos
            val l = line()
            if (l.startsWith("---")) {
                if (!l.startsWith("--- ")) throw AgeException("malformed header")
                val mac = b64Decode(l.substring(4))
                if (mac.size != 32) throw AgeException("malformed header MAC")
                return Header(stanzas, file.copyOfRange(0, start + 3), mac, pos)
            }
            if (!l.startsWith("-> ")) throw AgeException("malformed header line")
            val parts = l.substring(3).split(' ')
            if (parts.any { it.isEmpty() || it.any { c -> c.code !in 33..126 } }) throw AgeException("malformed stanza")
            val body = java.io.ByteArrayOutputStream()
            while (true) {
                val b = line()
                if (b.length > 64) throw AgeException("malformed stanza body")
                body.write(b64Decode(b))
                if (b.length < 64) break
            }
            stanzas += Stanza(parts[0], parts.drop(1), body.toByteArray())
        }
    }

    /** Strict unpadded standard base64 (age and its plugin protocol). */
    internal fun b64Decode(s: String): ByteArray {
        if ('=' in s || '\r' in s) throw AgeException("invalid base64")
        val b = try { Base64.getDecoder().decode(s) } catch (e: IllegalArgumentException) { throw AgeException("invalid base64") }
        if (b64Encode(b) != s) throw AgeException("non-canonical base64")
        return b
    }

    internal fun b64Encode(b: ByteArray): String = Base64.getEncoder().withoutPadding().encodeToString(b)

    /** HKDF-SHA256 to 32 bytes. */
    internal fun hkdf(ikm: ByteArray, salt: ByteArray, info: String): ByteArray {
        val g = HKDFBytesGenerator(SHA256Digest())
        g.init(HKDFParameters(ikm, salt, info.toByteArray(Charsets.US_ASCII)))
        return ByteArray(32).also { g.generateBytes(it, 0, 32) }
    }

    /** ChaCha20-Poly1305 open; null when the tag does not verify. */
    internal fun aeadOpen(key: ByteArray, nonce: ByteArray, sealed: ByteArray): ByteArray? {
        val c = ChaCha20Poly1305()
        c.init(false, AEADParameters(KeyParameter(key), 128, nonce))
        val out = ByteArray(c.getOutputSize(sealed.size))
        return try {
            val n = c.processBytes(sealed, 0, sealed.size, out, 0)
            c.doFinal(out, n)
            out
        } catch (e: InvalidCipherTextException) {
            null
        }
    }
}
