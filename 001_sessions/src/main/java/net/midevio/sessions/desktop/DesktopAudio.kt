package net.midevio.sessions.desktop

import java.io.File

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.midevio.kit.desktop.OggOpusReader
import net.midevio.sessions.app.voice.Pcm
import net.midevio.sessions.app.voice.PcmLine

/** Whole-file decode in the background. */
suspend fun decodeSamplesAsync(file: File): FloatArray? = withContext(Dispatchers.IO) {
    DesktopAudioPlayer.samples(file)
}

/**
 * Offline Opus → 16 kHz mono short[]. Simple 3:1 decimation (averaging each group of three
 * 48 kHz samples).
 */
fun decodePcm16k(file: File): Pcm? {
    val src = OggOpusReader.decode(file) ?: return null
    val n = src.size / 3
    // Each output sample averages three 48 kHz inputs: 960 samples (20 ms) give 320; a trailing
    // one or two samples are dropped.
    return Pcm(ShortArray(n) { ((src[3 * it] + src[3 * it + 1] + src[3 * it + 2]) / 3).toShort() }, 16_000)
}

/**
 * A speaker line for audio scrubbing: mono 48 kHz, written in ~20ms blocks through one line.
 * Null when no audio line can be opened.
 */
fun openScrubLine(): PcmLine? = runCatching {
    val fmt = AudioFormat(48_000f, 16, 1, true, false)
    val line = AudioSystem.getSourceDataLine(fmt)
    // 3840 bytes: 40 ms, two 20 ms blocks of 16-bit mono.
    line.open(fmt, 48_000 / 50 * 4)
    line.start()
    object : PcmLine {
        override val sampleRate = 48_000
        // Holds 960 samples, so n must not exceed 960.
        private val bytes = ByteArray(sampleRate / 50 * 2)
        override fun write(block: FloatArray, n: Int) {
            for (i in 0 until n) {
                val s = (block[i].coerceIn(-1f, 1f) * 32767).toInt()
                // Low byte first, matching the little-endian format.
                bytes[i * 2] = s.toByte(); bytes[i * 2 + 1] = (s shr 8).toByte()
            }
            line.write(bytes, 0, n * 2)
        }
        override fun close() = runCatching { line.stop(); line.flush(); line.close() }.let {}
    }
}.getOrNull()
