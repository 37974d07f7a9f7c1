package net.midevio.sessions.app.voice

/** A streaming float PCM output. */
interface PcmLine {
    val sampleRate: Int

    /**
     * The count is passed beside the array, so block's size need not equal n.
     */
    fun write(block: FloatArray, n: Int)

    fun close()
}
