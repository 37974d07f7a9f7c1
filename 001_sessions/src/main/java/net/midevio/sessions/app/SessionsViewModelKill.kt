package net.midevio.sessions.app

import kotlinx.coroutines.delay
import net.midevio.kit.core.ApiException
import net.midevio.kit.ui.ClientReporter

/**
 * Kills [session]: by name first when [remote], then a best-effort
 * killTaskRow whose failures are ignored.
 *
 * A 404 is treated as the session already being gone, not as a failure:
 * no error is surfaced and the pending delete is dropped after the usual
 * delay. Any other error drops the pending delete right away and is
 * surfaced on the error state.
 */
internal suspend fun SessionsViewModel.killSession(remote: Boolean, session: String) {
    // Only ApiException is caught. Anything else thrown propagates and leaves the pending delete
    // set.
    try {
        if (remote) {
            // Only this call can reach the catch, because killTaskRow failures are absorbed by
            // runCatching.
            api.kill(session)
        }
        // Best-effort; a failure here is ignored.
        runCatching { api.killTaskRow(session) }
    } catch (e: ApiException) {
        if (e.status != 404) {
            // Dropping the pending delete at once lets the row show again, since visible sessions
            // hide pending names.
            _pendingDeletes.value = _pendingDeletes.value - session
            _error.value = e.message
            // 403 means the server refused and the row survives; it is
            // not reported as a crash.
            if (e.status != 403) ClientReporter.error("kill session", e)
            return
        }
        // 404: the session is already gone; continue as if it was killed
    }
    // Keep the row hidden for a while before dropping the pending delete.
    delay(10_000)
    _pendingDeletes.value = _pendingDeletes.value - session
}
