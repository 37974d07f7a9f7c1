// Stand-in for the kit's hexToBytes (net.midevio.kit.core), written from its callers: core/PrincipalKey.kt
// and core/Rescue.kt call hexToBytes(s); core/StickKey.kt calls s.hexToBytes().
package net.midevio.kit.core

/** Hex text (either case, even length) to bytes; throws IllegalArgumentException on anything else. */
fun hexToBytes(s: String): ByteArray {
    require(s.length % 2 == 0) { "odd-length hex" }
    return ByteArray(s.length / 2) { i ->
        val hi = Character.digit(s[2 * i], 16)
        val lo = Character.digit(s[2 * i + 1], 16)
        require(hi >= 0 && lo >= 0) { "not hex" }
        ((hi shl 4) or lo).toByte()
    }
}

/** Same as [hexToBytes], as an extension. */
@JvmName("hexToBytesOf")
fun String.hexToBytes(): ByteArray = hexToBytes(this)
