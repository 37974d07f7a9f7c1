package net.midevio.sessions.app.voice

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max

/**
 * Tape-style scrubbing over one recording: while a finger drags across the waveform, each move
 * plays a [Grain] from the new position in the direction of travel, pitched by the drag speed.
 *
 * Times are in seconds of the recording. Grains are written to a [PcmLine] from [openLine],
 * opened on the first grain and kept until [release]; a null line means no sound. Writing runs on
 * one background thread, and a move that arrives while a grain is still playing is skipped.
 */
class GrainScrubber(private val pcm: Pcm, private val openLine: () -> PcmLine?) {
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "grain-scrubber").apply { isDaemon = true } }
    private val playing = AtomicBoolean(false)
    @Volatile private var stopped = true
    @Volatile private var released = false
    // Read and written only on the worker thread.
    private var line: PcmLine? = null
    private var lineOpened = false

    private var lastPos = 0.0
    private var lastAt = 0L
    private var lastGrainAt = 0L

    /** A press at [t]: the scrub starts from here. */
    fun begin(t: Double) {
        stopped = false
        lastPos = t
        lastAt = System.currentTimeMillis()
        lastGrainAt = 0L
    }

    /** The finger is now at [t]: play a grain for the stretch since the last one. */
    fun move(t: Double) {
        if (stopped || released) return
        val now = System.currentTimeMillis()
        if (now - lastGrainAt < Grain.THROTTLE_MS) return
        val d = t - lastPos
        if (d == 0.0) return
        // Source seconds per wall-clock second; Grain clamps it to a usable range.
        val rate = abs(d) / max(0.001, (now - lastAt) / 1000.0)
        val forward = d > 0
        lastPos = t
        lastAt = now
        lastGrainAt = now
        if (!playing.compareAndSet(false, true)) return
        worker.execute {
            try {
                play(forward, t, rate)
            } finally {
                playing.set(false)
            }
        }
    }

    /** The finger lifted: nothing more is played until the next [begin]. */
    fun end() {
        stopped = true
    }

    /** Stops for good and closes the line. */
    fun release() {
        if (released) return
        stopped = true
        released = true
        worker.execute { line?.close(); line = null }
        worker.shutdown()
    }

    private fun play(forward: Boolean, pos: Double, rate: Double) {
        if (stopped || released) return
        if (!lineOpened) {
            lineOpened = true
            line = openLine()
        }
        val out = line ?: return
        val grain = Grain.render(pcm, forward, pos, rate, out.sampleRate) ?: return
        // Written in 20 ms blocks, so an end or release cuts the grain short.
        val block = out.sampleRate / 50
        var i = 0
        while (i < grain.size && !stopped && !released) {
            val n = minOf(block, grain.size - i)
            out.write(grain.copyOfRange(i, i + n), n)
            i += n
        }
    }
}
