/*
 * Suspending callback that ends an active selection freeze after a fixed wait.
 */
package net.midevio.sessions.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** 处于冻结状态时，等待 120 秒后自动恢复。 */
private class FreezeReleaser(
    private val freeze: SelectionFreeze,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (freeze.frozen) {
            // The 120_000 ms wait is two minutes; frozen is checked once, before the wait starts.
            delay(120_000L)
            freeze.resume()
        }
    }
}
