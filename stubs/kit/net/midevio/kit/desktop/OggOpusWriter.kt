// Stand-in for the kit's OggOpusWriter (net.midevio.kit.desktop), written from its caller: desktop/DesktopRecorder.kt
// (`OggOpusWriter(out, rate).use { … frameSize … encode(frame) }`, rate 48 000 or 16 000, mono).
// Ogg pages per RFC 3533 and the Opus mapping (OpusHead/OpusTags, granule positions) per RFC 7845 are written
// here; the Opus codec is Concentus (io.github.jaredmdobson:concentus).
package net.midevio.kit.desktop

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusSignal
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.random.Random

/**
 * Encodes mono 16-bit PCM at [sampleRate] (8, 12, 16, 24 or 48 kHz) into an Ogg Opus stream on [out],
 * one 20 ms Opus packet per [encode]. [close] ends the stream and closes [out].
 */
class OggOpusWriter(private val out: OutputStream, private val sampleRate: Int) : Closeable {
    /** Samples per [encode] call: 20 ms at [sampleRate]. */
    val frameSize: Int = sampleRate / 50

    private val encoder = OpusEncoder(sampleRate, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply {
        bitrate = 24_000
        signalType = OpusSignal.OPUS_SIGNAL_VOICE
    }
    private val serial = Random.nextInt()
    private var sequence = 0
    private var granule = 0L
    private val packets = ArrayList<ByteArray>()
    private val packet = ByteArray(1500)
    private val frame = ShortArray(frameSize)

    init {
        // Pre-skip is counted at 48 kHz whatever the input rate (RFC 7845 §4.2).
        val preSkip = encoder.lookahead * (48_000 / sampleRate)
        val head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
            .put("OpusHead".toByteArray()).put(1).put(1).putShort(preSkip.toShort())
            .putInt(sampleRate).putShort(0).put(0).array()
        writePage(listOf(head), 0L, BOS)
        val vendor = "concentus".toByteArray()
        val tags = ByteBuffer.allocate(8 + 4 + vendor.size + 4).order(ByteOrder.LITTLE_ENDIAN)
            .put("OpusTags".toByteArray()).putInt(vendor.size).put(vendor).putInt(0).array()
        writePage(listOf(tags), 0L, 0)
    }

    /** Encodes one frame of [frameSize] samples (a shorter one is padded with silence). */
    fun encode(frame: ShortArray) {
        val pcm = if (frame.size >= frameSize) frame else this.frame.also { it.fill(0); frame.copyInto(it) }
        val n = encoder.encode(pcm, 0, frameSize, packet, 0, packet.size)
        // About a second of audio per page (a page holds at most 255 lacing values); a full page is
        // written when the next packet comes, so the last page, written by close(), holds packets.
        if (packets.size >= 50) flush(0)
        packets += packet.copyOf(n)
        granule += 960 // 20 ms at 48 kHz
    }

    /** Writes the last page (end of stream) and closes the output. */
    override fun close() {
        flush(EOS, force = true)
        out.close()
    }

    private fun flush(flags: Int, force: Boolean = false) {
        if (packets.isEmpty() && !force) return
        writePage(packets.toList(), granule, flags)
        packets.clear()
    }

    private fun writePage(data: List<ByteArray>, granulePos: Long, flags: Int) {
        val lacing = ByteArrayOutputStream()
        for (p in data) {
            repeat(p.size / 255) { lacing.write(255) }
            lacing.write(p.size % 255)
        }
        val segs = lacing.toByteArray()
        val body = data.sumOf { it.size }
        val page = ByteBuffer.allocate(27 + segs.size + body).order(ByteOrder.LITTLE_ENDIAN)
            .put("OggS".toByteArray()).put(0).put(flags.toByte()).putLong(granulePos)
            .putInt(serial).putInt(sequence++).putInt(0).put(segs.size.toByte()).put(segs)
        data.forEach { page.put(it) }
        val bytes = page.array()
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(22, OggCrc.of(bytes))
        out.write(bytes)
    }

    private companion object {
        const val BOS = 0x02
        const val EOS = 0x04
    }
}

/** The Ogg page checksum: CRC-32, polynomial 0x04C11DB7, initial 0, not reflected, no final xor (RFC 3533 §6). */
internal object OggCrc {
    private val table = IntArray(256) { i ->
        var r = i shl 24
        repeat(8) { r = if (r < 0) (r shl 1) xor 0x04C11DB7 else r shl 1 }
        r
    }

    /** The checksum of [page] with its CRC field (bytes 22–25) read as zero. */
    fun of(page: ByteArray, from: Int = 0, to: Int = page.size): Int {
        var crc = 0
        for (i in from until to) {
            val b = if (i - from in 22..25) 0 else page[i].toInt() and 0xFF
            crc = (crc shl 8) xor table[((crc ushr 24) xor b) and 0xFF]
        }
        return crc
    }
}
