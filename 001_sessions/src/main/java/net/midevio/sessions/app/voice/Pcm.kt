package net.midevio.sessions.app.voice

/** One capture of the mic: 16-bit samples + the rate they were taken at. */
class Pcm(val samples: ShortArray, val sampleRate: Int) {
    /**
     * Example: 32000 samples at 16000 Hz gives 2.0; a zero rate gives Infinity or NaN, not an
     * exception.
     */
    val durationSecs: Double get() = samples.size.toDouble() / sampleRate
}
