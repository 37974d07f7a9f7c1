// Stand-in for the kit's BackoffPolicy (net.midevio.kit.core), written from its callers: the wait before a
// socket reconnect (core/TerminalSession.kt, core/Streams.kt, core/PrincipalChat.kt).
package net.midevio.kit.core

/** Reconnect delays: doubling from [baseMs] per failure, capped at [maxMs]. */
enum class BackoffPolicy(private val baseMs: Long, private val maxMs: Long) {
    /** Live state sockets: come back quickly. */
    STATE(500, 10_000),

    /** Everything else. */
    EXPONENTIAL(1_000, 30_000);

    /**
     * Milliseconds to wait after a socket closed with [lastClose] (-1 = never got a close code) and
     * [failures] failed attempts in a row. A normal close (1000) on a healthy socket reconnects at once.
     */
    fun delayFor(lastClose: Int, failures: Int): Long {
        if (lastClose == 1000 && failures == 0) return 0
        return (baseMs shl failures.coerceIn(0, 16)).coerceAtMost(maxMs)
    }
}
