// Stand-in for the kit's Bech32 (net.midevio.kit.core), written from its callers: core/PrincipalKey.kt
// reads nsec keys with decode; npubOf, Age and AgePlugin need the same codec (BIP-173 Bech32).
package net.midevio.kit.core

/** Bech32 (BIP-173, not Bech32m) over 8-bit data: `hrp` + "1" + data + 6-character checksum. */
object Bech32 {
    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
    private val GEN = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)

    /** Decodes [s] (all lower or all upper case) to its lower-case hrp and 8-bit data; throws on a bad string or checksum. */
    fun decode(s: String): Pair<String, ByteArray> {
        require(s == s.lowercase() || s == s.uppercase()) { "mixed case" }
        val str = s.lowercase()
        val sep = str.lastIndexOf('1')
        require(sep >= 1 && sep + 7 <= str.length) { "no separator or too short" }
        val hrp = str.substring(0, sep)
        require(hrp.all { it.code in 33..126 }) { "bad hrp" }
        val values = str.substring(sep + 1).map { c ->
            CHARSET.indexOf(c).also { require(it >= 0) { "bad character '$c'" } }
        }
        require(polymod(hrpExpand(hrp) + values) == 1) { "bad checksum" }
        return hrp to convertBits(values.dropLast(6), 5, 8, pad = false)
    }

    /** Encodes [data] under [hrp] (lower case). */
    fun encode(hrp: String, data: ByteArray): String {
        val h = hrp.lowercase()
        val values = convertBits(data.map { it.toInt() and 0xff }, 8, 5, pad = true).map { it.toInt() }
        val mod = polymod(hrpExpand(h) + values + List(6) { 0 }) xor 1
        val check = List(6) { i -> (mod shr (5 * (5 - i))) and 31 }
        return h + "1" + (values + check).joinToString("") { CHARSET[it].toString() }
    }

    private fun polymod(values: List<Int>): Int {
        var chk = 1
        for (v in values) {
            val top = chk ushr 25
            chk = ((chk and 0x1ffffff) shl 5) xor v
            for (i in 0 until 5) if ((top ushr i) and 1 == 1) chk = chk xor GEN[i]
        }
        return chk
    }

    private fun hrpExpand(hrp: String): List<Int> =
        hrp.map { it.code ushr 5 } + 0 + hrp.map { it.code and 31 }

    private fun convertBits(data: List<Int>, from: Int, to: Int, pad: Boolean): ByteArray {
        var acc = 0
        var bits = 0
        val out = java.io.ByteArrayOutputStream()
        val maxv = (1 shl to) - 1
        for (v in data) {
            acc = (acc shl from) or v
            bits += from
            while (bits >= to) {
                bits -= to
                out.write((acc ushr bits) and maxv)
            }
        }
        if (pad) {
            if (bits > 0) out.write((acc shl (to - bits)) and maxv)
        } else {
            require(bits < from && (acc shl (to - bits)) and maxv == 0) { "bad padding" }
        }
        return out.toByteArray()
    }
}
