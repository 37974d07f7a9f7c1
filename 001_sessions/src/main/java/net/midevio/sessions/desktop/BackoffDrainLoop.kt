package net.midevio.sessions.desktop

import kotlin.ranges.coerceAtMost

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class BackoffDrainLoop(
    private val firstBackoffMs: Long,
    private val pass: suspend () -> Boolean,
) : suspend (CoroutineScope) -> Unit {
    // Repeats while pass() reports more work, doubling the wait up to five minutes.
    override suspend fun invoke(scope: CoroutineScope) {
        var backoff = firstBackoffMs
        while (scope.isActive) {
            // The first pass runs with no wait, and the loop ends once pass() returns false.
            if (!pass()) return
            delay(backoff)
            // From 1000 ms the waits go 1, 2, 4 s, staying at 300000.
            backoff = (backoff * 2).coerceAtMost(300_000L)
        }
    }
}
