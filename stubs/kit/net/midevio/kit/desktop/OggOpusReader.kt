// Stand-in for the kit's OggOpusReader (net.midevio.kit.desktop), written from its callers: desktop/DesktopAudio.kt
// and desktop/DesktopAudioPlayer.kt (`OggOpusReader.decode(file)`: 48 kHz mono samples, null when unreadable).
// Ogg pages (RFC 3533) and the Opus mapping (RFC 7845) are read here; Concentus decodes the Opus packets.
package net.midevio.kit.desktop

import io.github.jaredmdobson.concentus.OpusDecoder
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Whole-file Ogg Opus decoding. */
object OggOpusReader {
    /**
     * Decodes [file] (the first Opus stream in it) to 48 kHz mono 16-bit samples, with the pre-skip
     * dropped, the end trimmed to the last granule position and the header's output gain applied;
     * stereo is mixed down. Null when the file is missing, not Ogg Opus or damaged.
     */
    fun decode(file: File): ShortArray? = runCatching { decodeBytes(file.readBytes()) }.getOrNull()

    private fun decodeBytes(data: ByteArray): ShortArray? {
        val buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        var serial: Int? = null
        var lastGranule = -1L
        val packet = ByteArrayOutputStream()
        val packets = ArrayList<ByteArray>()
        var pos = 0
        while (pos + 27 <= data.size) {
            if (buf.getInt(pos) != 0x5367674F) return null // "OggS"
            val nSegs = data[pos + 26].toInt() and 0xFF
            val bodyStart = pos + 27 + nSegs
            val bodyLen = (0 until nSegs).sumOf { data[pos + 27 + it].toInt() and 0xFF }
            val end = bodyStart + bodyLen
            if (end > data.size || OggCrc.of(data, pos, end) != buf.getInt(pos + 22)) return null
            val pageSerial = buf.getInt(pos + 14)
            if (serial == null) serial = pageSerial
            if (pageSerial == serial) {
                val granule = buf.getLong(pos + 6)
                var at = bodyStart
                for (i in 0 until nSegs) {
                    val len = data[pos + 27 + i].toInt() and 0xFF
                    packet.write(data, at, len)
                    at += len
                    if (len < 255) {
                        packets += packet.toByteArray()
                        packet.reset()
                    }
                }
                if (granule != -1L) lastGranule = granule
                if ((data[pos + 5].toInt() and 0x04) != 0) break // end of stream
            }
            pos = end
        }
        val head = packets.getOrNull(0) ?: return null
        if (head.size < 19 || String(head, 0, 8) != "OpusHead") return null
        val h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
        val channels = head[9].toInt() and 0xFF
        val preSkip = h.getShort(10).toInt() and 0xFFFF
        val gain = h.getShort(16).toInt()
        if (channels !in 1..2) return null

        val decoder = OpusDecoder(48_000, channels).apply { this.gain = gain }
        val frame = ShortArray(5760 * channels) // 120 ms, the longest Opus packet
        val out = ShortArrayBuilder()
        // Packet 1 is OpusTags; audio starts at packet 2.
        for (p in packets.drop(2)) {
            val n = decoder.decode(p, 0, p.size, frame, 0, 5760, false)
            for (i in 0 until n) {
                out.add(if (channels == 1) frame[i] else ((frame[2 * i] + frame[2 * i + 1]) / 2).toShort())
            }
        }
        val total = if (lastGranule >= 0) minOf(out.size.toLong(), lastGranule).toInt() else out.size
        return if (total <= preSkip) ShortArray(0) else out.slice(preSkip, total)
    }

    private class ShortArrayBuilder {
        private var a = ShortArray(48_000)
        var size = 0
            private set

        fun add(s: Short) {
            if (size == a.size) a = a.copyOf(a.size * 2)
            a[size++] = s
        }

        fun slice(from: Int, to: Int): ShortArray = a.copyOfRange(from, to)
    }
}
