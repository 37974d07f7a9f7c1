/*
 * Fetches Hetzner servers on the IO dispatcher and stores them in Compose state on the caller's
 * context; a failed fetch leaves the state untouched.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.core.HetznerServer
import net.midevio.sessions.core.RescueRelay

internal suspend fun loadHetznerServers(
    relay: RescueRelay,
    servers: MutableState<List<HetznerServer>?>,
) {
    val all = withContext(Dispatchers.IO) { fetchHetznerServers(relay) }
    servers.value = all
}
