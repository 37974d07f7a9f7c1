package net.midevio.sessions.app.ui

import kotlinx.coroutines.delay
import net.midevio.kit.ui.KeyValueStore
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.DisposabilityStore

// Periodic fetch refreshes the disposability store every 10 min (1 min otherwise).
suspend fun refreshDisposabilityLoop(dr: KeyValueStore, app: AppHost) {
    // Stored state loads once before the first refresh; the loop ends only on cancellation.
    DisposabilityStore.load(dr)
    while (true) {
        val reached = DisposabilityStore.refresh(dr, app.http)
        // Waits 600,000 ms after a reached refresh, otherwise retries in 60,000 ms.
        delay(if (reached) 10 * 60_000L else 60_000L)
    }
}
