// Stand-in for the kit's PivP256 (net.midevio.kit.core), written from its callers: app/sign/YubiKeyOpener.kt
// opens age files locked to a YubiKey PIV slot (the `piv-p256` stanza of age-plugin-yubikey), with the
// P-256 key agreement done on the card through a callback.
package net.midevio.kit.core

import org.bouncycastle.asn1.sec.SECNamedCurves

/**
 * The `piv-p256` age stanza: `-> piv-p256 Base64(tag) Base64(epk)` with a 32-byte body, where tag is the first
 * 4 bytes of SHA-256 of the recipient's compressed P-256 key, epk the compressed ephemeral key, and the body the
 * file key sealed with ChaCha20-Poly1305 (zero nonce) under HKDF-SHA256(ECDH x, salt = epk ‖ recipient,
 * info = "piv-p256").
 */
object PivP256 {
    private const val TAG = "piv-p256"
    private val curve = SECNamedCurves.getByName("secp256r1").curve

    /** True when one of [stanzas] is a `piv-p256` stanza for [publicKey] (SEC1, 65-byte uncompressed or compressed). */
    fun isFor(stanzas: List<Age.Stanza>, publicKey: ByteArray): Boolean {
        val tag = tag(compressed(publicKey) ?: return false)
        return stanzas.any { mine(it, tag) }
    }

    /**
     * The file key from the `piv-p256` stanza for [publicKey], or null when there is none or it does not open.
     * [ecdh] gets the stanza's ephemeral key as an uncompressed SEC1 point and returns the 32-byte shared x.
     */
    fun unwrap(stanzas: List<Age.Stanza>, publicKey: ByteArray, ecdh: (ByteArray) -> ByteArray): ByteArray? {
        val pk = compressed(publicKey) ?: return null
        val tag = tag(pk)
        for (s in stanzas) {
            if (!mine(s, tag) || s.body.size != 32) continue
            val epk = runCatching { Age.b64Decode(s.args[1]) }.getOrNull()?.takeIf { it.size == 33 } ?: continue
            val point = runCatching { curve.decodePoint(epk).getEncoded(false) }.getOrNull() ?: continue
            val shared = ecdh(point)
            val key = Age.hkdf(shared, epk + pk, TAG)
            Age.aeadOpen(key, ByteArray(12), s.body)?.let { return it }
        }
        return null
    }

    private fun mine(s: Age.Stanza, tag: ByteArray): Boolean =
        s.tag == TAG && s.args.size == 2 &&
            runCatching { Age.b64Decode(s.args[0]) }.getOrNull()?.contentEquals(tag) == true

    private fun compressed(publicKey: ByteArray): ByteArray? =
        runCatching { curve.decodePoint(publicKey).getEncoded(true) }.getOrNull()

    private fun tag(compressedKey: ByteArray): ByteArray = sha256(compressedKey).copyOfRange(0, 4)
}
