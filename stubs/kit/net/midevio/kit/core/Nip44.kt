// Stand-in helper for the kit's NIP-44 v2 encryption (net.midevio.kit.core), written from its callers:
// Nip46Client encrypts its kind-24133 messages with it (spec: NIP-44, version 2).
package net.midevio.kit.core

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.engines.ChaCha7539Engine
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

/** NIP-44 v2: secp256k1 ECDH, HKDF-SHA256, padding, ChaCha20, HMAC-SHA256, base64. */
internal object Nip44 {
    private val random = SecureRandom()

    /** The conversation key between [secret] and the x-only public key [peer]. */
    fun conversationKey(secret: ByteArray, peer: ByteArray): ByteArray =
        hmac("nip44-v2".toByteArray(), Secp256k1.ecdhX(secret, peer))

    fun encrypt(plaintext: String, conversationKey: ByteArray, nonce: ByteArray = ByteArray(32).also(random::nextBytes)): String {
        val (key, iv, macKey) = messageKeys(conversationKey, nonce)
        val ciphertext = chacha(key, iv, pad(plaintext.toByteArray(Charsets.UTF_8)))
        val mac = hmac(macKey, nonce + ciphertext)
        return Base64.getEncoder().encodeToString(byteArrayOf(2) + nonce + ciphertext + mac)
    }

    fun decrypt(payload: String, conversationKey: ByteArray): String {
        require(payload.isNotEmpty() && payload[0] != '#') { "unknown NIP-44 version" }
        val data = Base64.getDecoder().decode(payload)
        require(data.size in 99..65603) { "invalid NIP-44 payload size" }
        require(data[0] == 2.toByte()) { "unknown NIP-44 version ${data[0]}" }
        val nonce = data.copyOfRange(1, 33)
        val ciphertext = data.copyOfRange(33, data.size - 32)
        val (key, iv, macKey) = messageKeys(conversationKey, nonce)
        require(MessageDigest.isEqual(hmac(macKey, nonce + ciphertext), data.copyOfRange(data.size - 32, data.size))) { "invalid NIP-44 MAC" }
        return String(unpad(chacha(key, iv, ciphertext)), Charsets.UTF_8)
    }

    /** The padded length of an [n]-byte plaintext. */
    fun paddedLength(n: Int): Int {
        if (n <= 32) return 32
        val nextPower = 1 shl (32 - Integer.numberOfLeadingZeros(n - 1))
        val chunk = if (nextPower <= 256) 32 else nextPower / 8
        return chunk * ((n - 1) / chunk + 1)
    }

    private fun pad(plain: ByteArray): ByteArray {
        require(plain.size in 1..65535) { "NIP-44 plaintext must be 1..65535 bytes" }
        val out = ByteArray(2 + paddedLength(plain.size))
        out[0] = (plain.size shr 8).toByte()
        out[1] = plain.size.toByte()
        plain.copyInto(out, 2)
        return out
    }

    private fun unpad(padded: ByteArray): ByteArray {
        val n = ((padded[0].toInt() and 0xff) shl 8) or (padded[1].toInt() and 0xff)
        require(n > 0 && padded.size == 2 + paddedLength(n)) { "invalid NIP-44 padding" }
        return padded.copyOfRange(2, 2 + n)
    }

    private fun messageKeys(conversationKey: ByteArray, nonce: ByteArray): Triple<ByteArray, ByteArray, ByteArray> {
        val keys = ByteArray(76)
        HKDFBytesGenerator(SHA256Digest()).apply {
            init(HKDFParameters.skipExtractParameters(conversationKey, nonce))
            generateBytes(keys, 0, keys.size)
        }
        return Triple(keys.copyOfRange(0, 32), keys.copyOfRange(32, 44), keys.copyOfRange(44, 76))
    }

    private fun chacha(key: ByteArray, iv: ByteArray, input: ByteArray): ByteArray {
        val engine = ChaCha7539Engine()
        engine.init(true, ParametersWithIV(KeyParameter(key), iv))
        return ByteArray(input.size).also { engine.processBytes(input, 0, input.size, it, 0) }
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray {
        val mac = HMac(SHA256Digest())
        mac.init(KeyParameter(key))
        mac.update(data, 0, data.size)
        return ByteArray(32).also { mac.doFinal(it, 0) }
    }
}
