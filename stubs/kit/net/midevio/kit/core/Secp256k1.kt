// Stand-in for the kit's Secp256k1 (net.midevio.kit.core), written from its callers: core/PrincipalKey.kt
// (n, G, mul, bytes32, Point.x/.y for BIP-32 derivation), plus BIP-340 Schnorr signatures, x-only keys and
// NIP-44 style ECDH for the kit's Nostr helpers. Bouncy Castle supplies the curve arithmetic.
package net.midevio.kit.core

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.math.ec.ECPoint

/** The secp256k1 curve, and BIP-340 Schnorr signatures over it. */
object Secp256k1 {
    /** An affine curve point (never the point at infinity). */
    data class Point(val x: BigInteger, val y: BigInteger)

    private val params = CustomNamedCurves.getByName("secp256k1")
    private val curve = params.curve
    private val p: BigInteger = curve.field.characteristic
    private val random = SecureRandom()

    /** The group order. */
    val n: BigInteger = params.n

    /** The generator. */
    val G: Point = toPoint(params.g)!!

    /** k·p, or null when that is the point at infinity. */
    fun mul(k: BigInteger, p: Point): Point? = toPoint(ecPoint(p).multiply(k.mod(n)))

    /** [x] as 32 big-endian bytes (x must be below 2^256). */
    fun bytes32(x: BigInteger): ByteArray {
        val b = x.toByteArray()
        return when {
            b.size == 32 -> b
            b.size > 32 -> b.copyOfRange(b.size - 32, b.size)
            else -> ByteArray(32 - b.size) + b
        }
    }

    /** The 32-byte x-only (BIP-340) public key of a 32-byte secret. */
    fun xOnlyPublicKey(secret: ByteArray): ByteArray {
        val d = secretScalar(secret)
        return bytes32(params.g.multiply(d).normalize().affineXCoord.toBigInteger())
    }

    /** A BIP-340 Schnorr signature (64 bytes) over [msg] with [secret], using [aux] as the auxiliary randomness. */
    fun schnorrSign(msg: ByteArray, secret: ByteArray, aux: ByteArray = ByteArray(32).also { random.nextBytes(it) }): ByteArray {
        val d0 = secretScalar(secret)
        val pPoint = params.g.multiply(d0).normalize()
        val d = if (pPoint.affineYCoord.toBigInteger().testBit(0)) n - d0 else d0
        val px = bytes32(pPoint.affineXCoord.toBigInteger())
        val a = taggedHash("BIP0340/aux", aux)
        val db = bytes32(d)
        val t = ByteArray(32) { i -> (db[i].toInt() xor a[i].toInt()).toByte() }
        val k0 = BigInteger(1, taggedHash("BIP0340/nonce", t + px + msg)).mod(n)
        require(k0.signum() != 0) { "nonce is zero" }
        val r = params.g.multiply(k0).normalize()
        val k = if (r.affineYCoord.toBigInteger().testBit(0)) n - k0 else k0
        val rx = bytes32(r.affineXCoord.toBigInteger())
        val e = BigInteger(1, taggedHash("BIP0340/challenge", rx + px + msg)).mod(n)
        return rx + bytes32((k + e * d).mod(n))
    }

    /** True when [sig] is a valid BIP-340 signature over [msg] by the x-only key [xOnlyPub]. */
    fun schnorrVerify(sig: ByteArray, msg: ByteArray, xOnlyPub: ByteArray): Boolean {
        if (sig.size != 64 || xOnlyPub.size != 32) return false
        val pPoint = liftX(xOnlyPub) ?: return false
        val r = BigInteger(1, sig.copyOfRange(0, 32))
        val s = BigInteger(1, sig.copyOfRange(32, 64))
        if (r >= p || s >= n) return false
        val e = BigInteger(1, taggedHash("BIP0340/challenge", sig.copyOfRange(0, 32) + xOnlyPub + msg)).mod(n)
        val rPoint = params.g.multiply(s).add(pPoint.multiply(n - e)).normalize()
        if (rPoint.isInfinity) return false
        return !rPoint.affineYCoord.toBigInteger().testBit(0) && rPoint.affineXCoord.toBigInteger() == r
    }

    /** The 32-byte x coordinate of secret·lift_x(peer): the unhashed shared secret NIP-44 uses. */
    fun ecdhX(secret: ByteArray, xOnlyPeer: ByteArray): ByteArray {
        val peer = liftX(xOnlyPeer) ?: throw IllegalArgumentException("peer key is not on the curve")
        val s = peer.multiply(secretScalar(secret)).normalize()
        check(!s.isInfinity) { "shared point is infinity" }
        return bytes32(s.affineXCoord.toBigInteger())
    }

    private fun secretScalar(secret: ByteArray): BigInteger {
        require(secret.size == 32) { "a secret key is 32 bytes" }
        val d = BigInteger(1, secret)
        require(d.signum() != 0 && d < n) { "secret key out of range" }
        return d
    }

    /** BIP-340 lift_x: the point with x coordinate [x] and even y, or null. */
    private fun liftX(x: ByteArray): ECPoint? {
        if (x.size != 32 || BigInteger(1, x) >= p) return null
        return runCatching { curve.decodePoint(byteArrayOf(0x02) + x) }.getOrNull()
    }

    private fun taggedHash(tag: String, msg: ByteArray): ByteArray {
        val t = MessageDigest.getInstance("SHA-256").digest(tag.toByteArray())
        return MessageDigest.getInstance("SHA-256").run { update(t); update(t); update(msg); digest() }
    }

    private fun ecPoint(p: Point): ECPoint = curve.createPoint(p.x, p.y)

    private fun toPoint(e: ECPoint): Point? {
        val a = e.normalize()
        return if (a.isInfinity) null else Point(a.affineXCoord.toBigInteger(), a.affineYCoord.toBigInteger())
    }
}
