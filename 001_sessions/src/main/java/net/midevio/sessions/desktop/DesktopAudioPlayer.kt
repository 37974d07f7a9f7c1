package net.midevio.sessions.desktop

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import javax.swing.SwingUtilities

import net.midevio.kit.desktop.OggOpusReader
import net.midevio.sessions.app.AudioPlayer

/**
 * The Opus file is decoded ONCE to PCM, then streamed to an open [SourceDataLine] resumed at
 * the seek target — moving the slider doesn't re-decode. The line is mono 48 kHz. Without an
 * audio device, the wall clock drives completion through the same callback.
 * [samples] is the scrubber's data source.
 */
class DesktopAudioPlayer(file: File, private val onComplete: () -> Unit) : AudioPlayer {
    private val pcm = OggOpusReader.decode(file) ?: ShortArray(0)
    /**
     * 48 samples per millisecond: 96,000 samples give 2000 ms.
     */
    override val durationMs: Int = (pcm.size / 48L).toInt()
    @Volatile private var startSample = 0
    @Volatile private var started = System.currentTimeMillis()
    @Volatile private var released = false
    @Volatile private var line: SourceDataLine? = null
    private var thread: Thread? = null
    private val completed = AtomicBoolean(false)

    init { play(0) }

    /**
     * microsecondPosition counts from when this line opened, so the seek offset is added.
     */
    override val positionMs: Int
        get() = line?.let { startSample / 48 + (it.microsecondPosition / 1000).toInt() }
            ?: (startSample / 48 + (System.currentTimeMillis() - started).toInt()).coerceAtMost(durationMs)

    @Synchronized
    private fun play(fromSample: Int) {
        stopLine()
        // Clamped: a seek past the end writes nothing and completes at once.
        startSample = fromSample.coerceIn(0, pcm.size)
        started = System.currentTimeMillis()
        val fmt = AudioFormat(48_000f, 16, 1, true, false)
        val l = runCatching { AudioSystem.getSourceDataLine(fmt).also { it.open(fmt); it.start() } }.getOrNull()
        line = l
        thread = Thread({
            if (l != null) {
                // 4800 bytes hold 2400 samples, 50 ms per write.
                val buf = ByteArray(4800); var i = startSample
                // Comparing to l stops an older thread once a seek or release swaps the line.
                while (!released && line === l && i < pcm.size) {
                    val n = minOf(buf.size / 2, pcm.size - i)
                    for (k in 0 until n) {
                        val s = pcm[i + k].toInt()
                        buf[k * 2] = s.toByte(); buf[k * 2 + 1] = (s shr 8).toByte()
                    }
                    l.write(buf, 0, n * 2)
                    i += n
                }
                if (line === l && !released) { l.drain(); onCompleteOnce() }
            } else {
                // No audio device: finish on the wall clock.
                while (!released && line == null && positionMs < durationMs) Thread.sleep(20)
                if (!released && line == null) onCompleteOnce()
            }
        }, "seq1-player").apply { isDaemon = true; start() }
    }

    private fun onCompleteOnce() {
        // Fires at most once per player, even across seeks, and runs onComplete on the Swing
        // thread.
        if (completed.compareAndSet(false, true)) SwingUtilities.invokeLater { onComplete() }
    }

    private fun stopLine() {
        // line is cleared before closing so the writer loop sees the change and exits.
        val l = line; line = null
        runCatching { l?.stop(); l?.flush(); l?.close() }
    }

    override fun seekTo(ms: Int) { if (!released) play(ms * 48) }
    override fun release() { released = true; stopLine() }

    // Float samples for the scrubber's waveform: every 8th decoded sample.
    companion object {
        fun samples(file: File): FloatArray? {
            val p = OggOpusReader.decode(file) ?: return null
            // Dividing by 32768 maps shorts into [-1, 1).
            return FloatArray(p.size / 8) { p[it * 8] / 32768f }
        }
    }
}
