package net.midevio.sessions.app.voice

import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import net.midevio.sessions.app.Platform

/**
 * Real-amplitude peaks for a recording, for the playback scrubber.
 * Decoded once per file (cached in memory) to a fixed number of
 * 0..1 bins. Null when the file can't be decoded on this platform.
 */
object Waveform {
    fun peaks(file: File, buckets: Int = 200): FloatArray? {
        cache[file.path]?.let { return it }
        val samples = Platform.host.decodeSamples(file) ?: return null
        if (samples.isEmpty()) return null
        val out = FloatArray(buckets)
        // Bin width is rounded down. With 1,003 samples and 200 bins, each bin holds 5 and the
        // last 3 samples are unused. With 50 samples, bins 50 to 199 stay 0.
        val per = max(1, samples.size / buckets)
        for (b in 0 until buckets) {
            var peak = 0f
            val start = b * per
            val end = min(samples.size, start + per)
            for (i in start until end) peak = max(peak, abs(samples[i]))
            out[b] = peak
        }
        // Normalize speaking amplitude to use the full 0..1 range — a quiet take
        // shouldn't draw a flat wall of hairline slivers, but a near-silent one
        // shouldn't be blown up to full height either.
        val maxPeak = out.maxOrNull() ?: 0f
        // Peaks at or below 0.02 are left unscaled.
        if (maxPeak > 0.02f) for (i in out.indices) out[i] = out[i] / maxPeak
        cache[file.path] = out
        return out
    }

    /**
     * Keyed by path only, so a later call with a different buckets value returns the array cached
     * first.
     */
    private val cache = HashMap<String, FloatArray>()
}
