// Stand-in for the kit's toHex (net.midevio.kit.core), written from its callers: core/StickKey.kt
// (public keys and seeds written as lower-case hex).
package net.midevio.kit.core

/** Lower-case hex of these bytes. */
fun ByteArray.toHex(): String {
    val digits = "0123456789abcdef"
    val sb = StringBuilder(size * 2)
    for (b in this) {
        val v = b.toInt() and 0xff
        sb.append(digits[v ushr 4]).append(digits[v and 15])
    }
    return sb.toString()
}
