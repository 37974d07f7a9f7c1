// Stand-in for the kit's Ed25519 (net.midevio.kit.core), written from its callers: app/recover/Recover.kt,
// RestoreImage.kt, Disposability.kt, app/ui/RestoreCosign.kt and core/StickKey.kt verify signatures;
// StickKey.kt derives a stick's public key from its seed. Bouncy Castle does the curve work.
package net.midevio.kit.core

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.math.ec.rfc8032.Ed25519 as Rfc8032

/** Ed25519 (RFC 8032) with raw 32-byte keys and 64-byte signatures. */
object Ed25519 {
    /** True when [sig] is a valid signature by [publicKey] over [data]; false for keys or signatures of the wrong size. */
    fun verify(publicKey: ByteArray, data: ByteArray, sig: ByteArray): Boolean {
        if (publicKey.size != Rfc8032.PUBLIC_KEY_SIZE || sig.size != Rfc8032.SIGNATURE_SIZE) return false
        return Rfc8032.verify(sig, 0, publicKey, 0, data, 0, data.size)
    }

    /** The 32-byte public key of a 32-byte seed (private key). */
    fun publicKey(seed: ByteArray): ByteArray = Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded
}
