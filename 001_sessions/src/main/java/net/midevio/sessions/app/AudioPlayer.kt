package net.midevio.sessions.app

/**
 * A playing audio line on the platform's audio plumbing.
 */
interface AudioPlayer {
    /**
     * Both values are in milliseconds, the same unit seekTo takes.
     */
    val positionMs: Int
    val durationMs: Int
    fun seekTo(ms: Int)
    fun release()
}
