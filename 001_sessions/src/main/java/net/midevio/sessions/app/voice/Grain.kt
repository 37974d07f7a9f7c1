package net.midevio.sessions.app.voice

import kotlin.math.max
import kotlin.math.min

/**
 * Tape-style scrub grain: a time-stretched ~80ms snippet from `posSecs` in the
 * direction of travel. Rate maps to perceived pitch (0.5 sounds octave-down).
 *
 * A pure function, no Android types.
 */
object Grain {
    const val WALL_CLOCK_SECS = 0.08
    const val THROTTLE_MS = 45L

    /**
     * Build one grain at an output [outRate]. Null when there is too little
     * audio to render a useful grain.
     */
    fun render(
        pcm: Pcm,
        forward: Boolean,
        posSecs: Double,
        rate: Double,
        outRate: Int,
    ): FloatArray? {
        // Rates outside 0.3 to 6 are clamped, so a rate of 10 plays as 6.
        val r = min(6.0, max(0.3, rate))
        val dur = pcm.durationSecs
        if (dur <= 0.02) return null
        val pos = min(max(0.0, posSecs), dur)
        val room = if (forward) dur - pos else pos
        // Source seconds to read is 80ms times the rate, capped by the audio left in the travel
        // direction minus 1ms. For example, rate 2 reads 0.16s of source.
        val grainSrc = min(WALL_CLOCK_SECS * r, max(0.0, room - 0.001))
        if (grainSrc <= 0.005) return null
        // Playback length stays near 80ms at any rate unless the grain was cut short near an edge.
        val realDur = grainSrc / r
        val n = (realDur * outRate).toInt()
        if (n <= 0) return null
        // Fades last up to 8ms, or a quarter of a short grain, and the peak gain is 0.9.
        val fade = min(0.008, realDur / 4)
        val out = FloatArray(n)
        // For example, rate 1 with 44100 Hz source and 48000 Hz output gives about 0.919.
        val step = r * pcm.sampleRate / outRate // source samples per output sample
        var src = pos * pcm.sampleRate
        val last = pcm.samples.size - 1
        for (i in 0 until n) {
            val i0 = src.toInt().coerceIn(0, last)
            val i1 = min(i0 + 1, last)
            val frac = (src - i0).toFloat().coerceIn(0f, 1f)
            val s = (pcm.samples[i0] * (1 - frac) + pcm.samples[i1] * frac) / 32768f
            val t = i.toDouble() / outRate
            val g =
                when {
                    t < fade -> 0.9 * t / fade
                    t > realDur - fade -> 0.9 * max(0.0, realDur - t) / fade
                    else -> 0.9
                }
            out[i] = (s * g).toFloat()
            src += if (forward) step else -step
        }
        return out
    }
}
