/*
 * Cancels the relay's network restore on the IO dispatcher, then runs reload with the same state
 * holders.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.core.NetJob
import net.midevio.sessions.core.RescueRelay

internal suspend fun reloadPanel(
    relay: RescueRelay,
    line: MutableState<Pair<String, Boolean>?>,
    challenge: MutableState<String>,
    hetzner: MutableState<Boolean>,
    job: MutableState<NetJob?>,
) {
    withContext(Dispatchers.IO) { cancelNetRestore(relay) } // cancel any running restore
    // Starts only after the cancel call returns; an exception from the cancel skips the reload.
    reload(relay, line, challenge, hetzner, job)
}
