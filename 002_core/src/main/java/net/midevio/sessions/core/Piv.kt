package net.midevio.sessions.core

/**
 * YubiKey PIV over APDUs, independent of how the bytes reach the key: a
 * [Transport] carries each command APDU and returns the response.
 */
object Piv {
    /** The PIV applet Application ID (AID) prefix used for SELECT. */
    private val AID = byteArrayOf(
        0xA0.toByte(), 0x00, 0x00, 0x03, 0x08,
    )

    const val ALG_ECCP256 = 0x11

    class PivException(val sw: Int, message: String) : Exception(message)

    /** A wrong PIN — [triesLeft] (0 = locked). */
    class WrongPin(val triesLeft: Int) : Exception(
        if (triesLeft <= 0) "The YubiKey PIN is locked."
        else "Wrong PIN: $triesLeft ${if (triesLeft == 1) "try" else "tries"} left before the key locks.",
    )

    /** Public: the P-256 point (65 bytes, `04‖x‖y`). */
    data class SlotKey(val slot: Int, val publicKey: ByteArray) {
        val publicKeyHex: String get() = publicKey.joinToString("") { "%02x".format(it) }

        /** The slot as two lowercase hex digits, e.g. `"82"`. */
        val slotHex: String get() = "%02x".format(slot)
    }

    /**
     * Where slots are tried if none is named: 9c, then 82..95 (the 20 "retired"
     * slots), then 9a, 9e, 9d.
     */
    val preferredSlots: List<Int> = listOf(0x9C) + (0x82..0x95).toList() + listOf(0x9A, 0x9E, 0x9D)

    /**
     * APDUs in, response bytes (data followed by the two status bytes) out.
     * Implementations must be strictly request→response.
     */
    fun interface Transport {
        fun transmit(apdu: ByteArray): ByteArray
    }

    /** A PIV session over a Transport. Select the PIV applet first. */
    class Session(private val t: Transport) {
        fun send(
            cla: Int, ins: Int, p1: Int, p2: Int,
            data: ByteArray = ByteArray(0), le: Boolean = true,
        ): Pair<ByteArray, Int> {
            val out = java.io.ByteArrayOutputStream()
            var apdu = command(cla, ins, p1, p2, data, le)
            while (true) {
                val r = t.transmit(apdu)
                if (r.size < 2) throw PivException(0, "The YubiKey sent no status.")
                // Only the data part is kept. The status bytes of intermediate rounds are dropped.
                out.write(r, 0, r.size - 2)
                // Big-endian status word from the last two bytes, e.g. 90 00 becomes 0x9000.
                val sw = ((r[r.size - 2].toInt() and 0xFF) shl 8) or (r[r.size - 1].toInt() and 0xFF)
                // 61xx: more data waiting — fetch it with GET RESPONSE
                if (sw shr 8 == 0x61) {
                    // GET RESPONSE asks for the byte count the card reported in the low byte. Data
                    // from every round is concatenated in out until a status other than 61xx
                    // arrives.
                    apdu = byteArrayOf(0x00, 0xC0.toByte(), 0, 0, (sw and 0xFF).toByte())
                } else return out.toByteArray() to sw
            }
        }

        private fun ok(r: Pair<ByteArray, Int>, what: String): ByteArray {
            if (r.second != 0x9000)
                throw PivException(r.second, "$what failed (YubiKey status %04X).".format(r.second))
            return r.first
        }

        fun select() {
            ok(send(0x00, 0xA4, 0x04, 0x00, AID), "Opening the YubiKey's PIV applet")
        }

        /**
         * Big-endian serial, e.g. 00 12 D6 87 gives 1234567.
         */
        fun serial(): Long =
            ok(send(0x00, 0xF8, 0, 0), "Reading the YubiKey serial").fold(0L) { a, x -> (a shl 8) or (x.toLong() and 0xFF) }

        fun slotKey(slot: Int): SlotKey? {
            val r = send(0x00, 0xF7, 0x00, slot)
            // An empty or absent slot yields null instead of an exception, so preferredSlot moves
            // on to the next slot.
            if (r.second == 0x6A88 || r.second == 0x6A82) return null
            val tlv = Tlv.parse(ok(r, "Reading slot %02X".format(slot)))
            val alg = tlv[0x01]?.getOrNull(0)?.toInt()?.and(0xFF) ?: return null
            if (alg != ALG_ECCP256) return null
            val pub = Tlv.parse(tlv[0x04] ?: return null)[0x86] ?: return null
            // Only an uncompressed 65-byte point is accepted. Anything else is treated as no
            // usable key.
            return if (pub.size == 65 && pub[0] == 0x04.toByte()) SlotKey(slot, pub) else null
        }

        /** The first slot that answers with an EC-P256 public key. */
        fun preferredSlot(): SlotKey? = preferredSlots.firstNotNullOfOrNull { slotKey(it) }

        /** Verify the PIV application PIN (reference 0x80). No tries-left query. */
        fun verifyPin(pin: CharArray) {
            // PIV PIN is 6..8 bytes, padded with 0xFF to 8
            val ascii = String(pin).toByteArray(Charsets.UTF_8)
            // The length is counted in UTF-8 bytes, so a non-ASCII character counts as more than
            // one.
            if (ascii.size !in 6..8) throw IllegalArgumentException("The YubiKey PIN is 6 to 8 characters.")
            // A 6-byte PIN gets two trailing 0xFF bytes, so the field is always 8 bytes.
            val padded = ByteArray(8) { if (it < ascii.size) ascii[it] else 0xFF.toByte() }
            val sw = send(0x00, 0x20, 0x00, 0x80, padded, le = false).second
            // Both arrays are zeroed before any status is thrown.
            padded.fill(0)
            ascii.fill(0)
            if (sw == 0x9000) return
            // 63Cx carries the tries left in its low nibble, e.g. 0x63C2 means 2 tries left.
            when {
                (sw and 0xFFF0) == 0x63C0 -> throw WrongPin(sw and 0xF)
                sw == 0x6983 -> throw WrongPin(0) // locked
                else -> throw PivException(sw, "The YubiKey refused the PIN (status %04X).".format(sw))
            }
        }

        /**
         * Sign [digest] (32 bytes) with [slot]; returns the signature from the
         * response template.
         * 0x6982 (security status not satisfied) means the slot wants its PIN
         * or an overdue touch — the caller proves presence and retries.
         */
        fun sign(slot: Int, digest: ByteArray): ByteArray {
            require(digest.size == 32) { "PIV P-256 signs a 32-byte digest" }
            // An empty 0x82 requests the result and 0x81 carries the digest. The whole APDU data
            // is 7C 24 plus 36 bytes, 38 in total.
            val templ = Tlv.encode(0x82, ByteArray(0)) + Tlv.encode(0x81, digest)
            val r = send(0x00, 0x87, ALG_ECCP256, slot, Tlv.encode(0x7C, templ))
            // This is checked before ok so the caller gets a retry message, still with sw 0x6982.
            if (r.second == 0x6982) throw PivException(r.second, "The YubiKey wants its PIN (or was not touched in time). Try again.")
            val tlv = Tlv.parse(ok(r, "Signing on the YubiKey"))
            return Tlv.parse(tlv[0x7C] ?: throw PivException(0, "The YubiKey returned no signature."))[0x82]
                ?: throw PivException(0, "The YubiKey returned no signature.")
        }

        /**
         * Key agreement (GENERAL AUTHENTICATE, ALG_ECCP256) with [slot]'s
         * private key; returns the 32-byte shared secret. [point] is the peer's
         * uncompressed SEC1 P-256 point (65 bytes).
         */
        fun ecdh(slot: Int, point: ByteArray): ByteArray {
            require(point.size == 65 && point[0] == 0x04.toByte()) { "PIV ECDH takes an uncompressed P-256 point" }
            val templ = Tlv.encode(0x82, ByteArray(0)) + Tlv.encode(0x85, point)
            // P1 0x11 is ALG_ECCP256. The template is 69 bytes, so the data is 7C 45 plus 69
            // bytes, 71 in total, well under the 255-byte limit.
            val r = send(0x00, 0x87, ALG_ECCP256, slot, Tlv.encode(0x7C, templ))
            if (r.second == 0x6982) throw PivException(r.second, "The YubiKey wants its PIN (or was not touched in time). Try again.")
            val tlv = Tlv.parse(ok(r, "Opening on the YubiKey"))
            return Tlv.parse(tlv[0x7C] ?: throw PivException(0, "The YubiKey returned no secret."))[0x82]
                ?.takeIf { it.size == 32 } ?: throw PivException(0, "The YubiKey returned no secret.")
        }

        private fun command(cla: Int, ins: Int, p1: Int, p2: Int, data: ByteArray, le: Boolean): ByteArray {
            val o = java.io.ByteArrayOutputStream()
            o.write(cla); o.write(ins); o.write(p1); o.write(p2)
            if (data.isNotEmpty()) {
                require(data.size <= 255) { "short APDUs only" } // 1-byte Lc
                o.write(data.size); o.write(data)
            }
            // Le 0 in a short APDU asks for up to 256 bytes.
            if (le) o.write(0)
            return o.toByteArray()
        }
    }

    /** Minimal BER-TLV for the small objects PIV returns (1-byte tags). */
    object Tlv {
        fun encode(tag: Int, value: ByteArray): ByteArray {
            val o = java.io.ByteArrayOutputStream()
            o.write(tag)
            when {
                value.size < 0x80 -> o.write(value.size)
                value.size <= 0xFF -> { o.write(0x81); o.write(value.size) }
                else -> { o.write(0x82); o.write(value.size shr 8); o.write(value.size and 0xFF) }
            }
            o.write(value)
            return o.toByteArray()
        }

        fun parse(b: ByteArray): Map<Int, ByteArray> {
            val m = LinkedHashMap<Int, ByteArray>()
            var i = 0
            while (i < b.size) {
                val tag = b[i++].toInt() and 0xFF
                // A trailing tag with no length byte is dropped.
                if (i >= b.size) break
                var len = b[i++].toInt() and 0xFF
                when (len) {
                    0x81 -> len = b[i++].toInt() and 0xFF
                    0x82 -> { len = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF); i += 2 }
                }
                // A truncated value stops parsing and keeps the entries read so far.
                if (i + len > b.size) break
                // If a tag repeats, the last value wins. Nested templates need another parse.
                m[tag] = b.copyOfRange(i, i + len)
                i += len
            }
            return m
        }
    }
}
