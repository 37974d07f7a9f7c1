package net.midevio.sessions.core

import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.zip.CRC32

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import net.midevio.kit.core.Ed25519
import net.midevio.kit.core.NostrEvents
import net.midevio.kit.core.hexToBytes
import net.midevio.kit.core.toHex

/**
 * Rescue-stick keys and records.
 *
 * A stick has its own Ed25519 seed. The identity signs a certificate event
 * (kind [KIND]) binding the stick's public key and the image's sha256; the
 * seed and the certificate are stored as a record inside the image, in a
 * GPT partition named [CFG_NAME]. A host accepts a stick when the
 * certificate verifies for the expected identity and the stick key has
 * signed [SIG_PREFIX] + the host's ephemeral key.
 */
object StickKey {

    /** Event kind of the stick certificate. */
    const val KIND = 27303

    /** Binding purpose for the CERT's tags and the host-side signature. */
    const val PURPOSE = "seq1-rescue-stick/1"

    /** The stick key signs [SIG_PREFIX] + ephemeral pubkey hex. */
    const val SIG_PREFIX = "$PURPOSE|"

    /** Partition label of the hidden CFG partition inside the image. */
    const val CFG_NAME = "SEQ1CFG"

    private val MAGIC = "SEQ1CFG1".toByteArray(Charsets.US_ASCII)

    /** Max JSON record size stored in the CFG partition. */
    const val MAX_JSON = 4096

    private const val SECTOR = 512

    /**
     * Only lowercase hex passes.
     */
    private fun hex64(s: String) = s.length == 64 && s.all { it in '0'..'9' || it in 'a'..'f' }

    // ── Keys ───────────────────────────────────────────────────────────────

    private val rng = SecureRandom()

    /** A fresh random 32-byte stick seed. */
    fun newSeed(): ByteArray = ByteArray(32).also { rng.nextBytes(it) }

    /** Ed25519 public key hex of a stick seed. */
    fun publicHex(seed: ByteArray) = Ed25519.publicKey(seed).toHex()

    // ── CERT (kind 27303) ──────────────────────────────────────────────────

    fun certTags(stickPubHex: String, imageSha256: String) = JsonArray(
        listOf(
            listOf("purpose", PURPOSE),
            listOf("stick", stickPubHex),
            listOf("image", imageSha256),
        ).map { JsonArray(it.map(::JsonPrimitive)) })

    /**
     * The unsigned CERT event for the identity to sign: the identity's
     * pubkey, the creation time, [KIND], the purpose/stick/image tags and
     * empty content. The stick's seed is not part of it.
     */
    fun unsignedCert(pubkey: String, stickPubHex: String, imageSha256: String, createdAt: Long): String {
        // The stick key must already be lowercase, while the image hash is lowercased here and
        // stored that way. The pubkey is not checked.
        require(hex64(stickPubHex) && hex64(imageSha256.lowercase())) {
            "stick key and image hash must be 64 lowercase hex"
        }
        return buildJsonObject {
            put("pubkey", pubkey)
            put("created_at", createdAt)
            put("kind", KIND)
            put("tags", certTags(stickPubHex, imageSha256.lowercase()))
            put("content", "")
        }.toString()
    }

    /** Verifies [ev] as a kind-[KIND] event; false on any missing or malformed field. */
    private fun verifiesAsEvent(ev: JsonObject): Boolean = runCatching {
        // A missing required field throws and yields false. A missing id or sig is passed on as an
        // empty string instead.
        NostrEvents.verify(
            ev["pubkey"]!!.jsonPrimitive.content,
            ev["created_at"]!!.jsonPrimitive.longOrNull ?: return false,
            KIND,
            ev["tags"]!!.jsonArray,
            ev["content"]!!.jsonPrimitive.content,
            ev["id"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            ev["sig"]?.jsonPrimitive?.contentOrNull.orEmpty(),
        )
    }.getOrDefault(false)

    /**
     * Check the signer's answer: it must parse as a JSON event, keep the
     * pubkey, created_at, kind, tags and content of the unsigned CERT
     * unchanged, and verify as an event. Returns the signed event.
     */
    fun checkSignedCert(signedJson: String, unsignedJson: String): JsonObject {
        val asked = runCatching { json.parseToJsonElement(signedJson).jsonObject }.getOrNull()
            ?: throw IllegalStateException("The signer returned something that is not an event.")
        val req = json.parseToJsonElement(unsignedJson).jsonObject
        for (k in listOf("pubkey", "created_at", "kind", "tags", "content"))
            // JSON elements are compared structurally, so reordering tags or changing a type
            // counts as a change.
            if (asked[k] != req[k])
                throw IllegalStateException("The signer changed the stick certificate ($k).")
        if (!verifiesAsEvent(asked))
            throw IllegalStateException("The signed stick certificate does not verify.")
        return asked
    }

    /**
     * Verify, on the host side, that [ephHex] is vouched for by [stick]:
     * the stick's CERT has kind [KIND], is by [identityPubkey], carries the
     * purpose/stick/image tags and verifies as an event, AND the stick's
     * `sig` is a valid Ed25519 signature by the CERT'd stick key over
     * [SIG_PREFIX] + ephHex. Any failure yields false.
     */
    fun verifiesHost(stick: JsonObject?, ephHex: String, identityPubkey: String?): Boolean = runCatching {
        if (stick == null || identityPubkey.isNullOrBlank()) return@runCatching false
        val eph = ephHex.trim().lowercase()
        if (!hex64(eph)) return@runCatching false
        val cert = stick["cert"]?.jsonObject ?: return@runCatching false
        if (cert["kind"]?.jsonPrimitive?.longOrNull != KIND.toLong()) return@runCatching false
        // The identity is lowercased, but the cert's pubkey must already match exactly.
        if (cert["pubkey"]!!.jsonPrimitive.content != identityPubkey.lowercase()) return@runCatching false
        val tags = cert["tags"]?.jsonArray?.map { t -> t.jsonArray.map { it.jsonPrimitive.content } }
            ?: return@runCatching false
        if (tags.size != 3 || tags.any { it.size != 2 }) return@runCatching false
        // The tags must be exactly purpose, stick and image, in that order.
        if (tags.map { it[0] } != listOf("purpose", "stick", "image") || tags[0][1] != PURPOSE)
            return@runCatching false
        val stickPub = tags[1][1]
        if (!hex64(stickPub) || !hex64(tags[2][1])) return@runCatching false
        if (!verifiesAsEvent(cert)) return@runCatching false
        // The stick's live proof: a base64 Ed25519 signature by the CERT'd key
        // over the prefixed ephemeral key.
        val sig = Base64.getDecoder().decode(stick["sig"]!!.jsonPrimitive.content.trim())
        // The signed message is the UTF-8 bytes of the prefix plus the trimmed, lowercased
        // ephemeral key.
        Ed25519.verify(stickPub.hexToBytes(), (SIG_PREFIX + eph).toByteArray(), sig)
    }.getOrDefault(false)

    // ── The image-resident record + partition surgery ──────────────────────

    /**
     * The CFG record bytes: the inner JSON — `{"stick":{"secret":<64-hex
     * seed>,"cert":<CERT event>}}` — prefixed with magic, version and
     * length, and followed by its CRC32.
     */
    fun record(seed: ByteArray, cert: JsonObject): ByteArray {
        val payload = buildJsonObject {
            put("stick", buildJsonObject {
                put("secret", seed.toHex())
                put("cert", cert)
            })
        }.toString().toByteArray()
        // The limit is on the UTF-8 byte count, not on characters.
        require(payload.size <= MAX_JSON) { "the stick record is too large" }
        val crc = CRC32().also { it.update(payload) }.value
        // The layout is 8 magic, 4 version, 4 length, payload, then 4 CRC, all little-endian. A
        // 300-byte payload gives 320 bytes, and the largest record is 4116 bytes.
        return MAGIC + le32(1) + le32(payload.size.toLong()) + payload + le32(crc)
    }

    private fun le32(v: Long) = ByteArray(4) { ((v shr (8 * it)) and 0xFF).toByte() }

    /**
     * Each byte is masked to avoid sign extension, so the result is in 0..2^32-1.
     */
    private fun u32(b: ByteArray, o: Int) = (0..3).fold(0L) { a, i -> a or ((b[o + i].toLong() and 0xFF) shl (8 * i)) }
    /**
     * If the high bit is set the result is negative, which the first <= 0 check rejects.
     */
    private fun u64(b: ByteArray, o: Int) = u32(b, o) or (u32(b, o + 4) shl 32)

    /**
     * Locate the [CFG_NAME] partition's byte range (offset, length) in the
     * image's GPT, or null if the image has no such partition, its range is
     * invalid or past the end of the file, or the image can't be read.
     * Standard GPT: header at LBA1, UTF-16LE names.
     */
    fun locateCfg(image: File): Pair<Long, Long>? = runCatching {
        RandomAccessFile(image, "r").use { f ->
            val hdr = ByteArray(SECTOR).also { f.seek(SECTOR.toLong()); f.readFully(it) }
            // The header is read at byte 512, assuming 512-byte sectors.
            if (String(hdr, 0, 8, Charsets.US_ASCII) != "EFI PART") return null
            val entriesLba = u64(hdr, 72)
            val count = u32(hdr, 80).toInt()
            val size = u32(hdr, 84).toInt()
            // Names are read at 56..127, so an entry must be at least 128 bytes. The count cap
            // bounds the entries read.
            if (size < 128 || count !in 1..256) return null
            val entries = ByteArray(count * size)
                .also { f.seek(entriesLba * SECTOR); f.readFully(it) }
            for (i in 0 until count) {
                val o = i * size
                // The name field is 72 bytes, which is 36 UTF-16 units padded with NULs.
                if (String(entries, o + 56, 72, Charsets.UTF_16LE).trimEnd('\u0000') != CFG_NAME) continue
                val first = u64(entries, o + 32)
                val last = u64(entries, o + 40)
                // Only the first entry with this name is considered. A bad range there returns
                // null instead of looking further.
                if (first <= 0 || last < first) return null
                val off = first * SECTOR
                // LBAs are inclusive. For example, first 2048 and last 2055 give offset 1048576
                // and length 4096.
                val len = (last - first + 1) * SECTOR
                if (off + len > f.length()) return null
                return off to len
            }
            null
        }
    }.getOrNull()

    /** Bytes to overlay onto the image at [offset]. */
    class Patch(val offset: Long, val bytes: ByteArray)

    /**
     * The overlay that stamps [record] into the CFG partition of [image].
     * Null means the image can't be stamped — no CFG partition, the record
     * doesn't fit, or the record area is not all zeros.
     */
    fun patchFor(image: File, record: ByteArray): Patch? {
        val (off, len) = locateCfg(image) ?: return null
        if (record.size > len) return null
        val region = ByteArray(record.size).also {
            RandomAccessFile(image, "r").use { f -> f.seek(off); f.readFully(it) }
        }
        // Only the first record.size bytes are checked. Any nonzero byte there means the area is
        // taken.
        if (region.any { it != 0.toByte() }) return null // already stamped
        return Patch(off, record)
    }

    /** Open [image] as a read-only stream with [patch] overlaid, if any. */
    fun open(image: File, patch: Patch?): InputStream {
        val raw = image.inputStream().buffered(1 shl 20)
        if (patch == null) return raw
        return object : FilterInputStream(raw) {
            private var pos = 0L
            private fun overlay(buf: ByteArray, off: Int, n: Int) {
                // Clamp to the overlap of this read and the patch. Example: pos 1000, n 100, patch
                // at 1050 with 20 bytes copies patch bytes 0..19 into buf[off+50..off+69].
                val start = maxOf(pos, patch.offset)
                val end = minOf(pos + n, patch.offset + patch.bytes.size)
                var p = start
                while (p < end) {
                    buf[off + (p - pos).toInt()] = patch.bytes[(p - patch.offset).toInt()]
                    p++
                }
            }
            /**
             * Single-byte reads go through the array read so the overlay applies to them too. The
             * result is masked to 0..255 and is -1 only at end of stream.
             */
            override fun read(): Int = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 0xFF }
            /**
             * The overlay runs before pos advances, so it sees the stream offset of b[off]; a
             * short or zero-length read patches nothing and leaves pos unchanged.
             */
            override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also {
                if (it > 0) { overlay(b, off, it); pos += it }
            }
            /**
             * Skipped bytes still count toward pos, so later reads line up with the patch.
             */
            override fun skip(n: Long) = super.skip(n).also { pos += it }
            /**
             * A reset would rewind the underlying stream without rewinding pos, putting the
             * overlay at the wrong offset, so marking is refused.
             */
            override fun markSupported() = false
        }
    }

    fun composedSha256(image: File, patch: Patch?): String {
        val md = MessageDigest.getInstance("SHA-256")
        open(image, patch).use { s ->
            val buf = ByteArray(1 shl 20)
            // The digest covers the overlaid bytes, so it matches the image as it would be after
            // stamping.
            while (true) { val n = s.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        return md.digest().toHex()
    }
}
