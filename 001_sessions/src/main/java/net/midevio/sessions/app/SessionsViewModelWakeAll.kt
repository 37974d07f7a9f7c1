package net.midevio.sessions.app

/**
 * Runs the account-scoped bulk wake and reports ok/failed via [onDone].
 * Failures of the call are caught and reported as not ok.
 */
internal suspend fun SessionsViewModel.wakeAllSessions(onDone: (ok: Boolean) -> Unit) {
    // onDone runs exactly once, whether the call succeeds or throws.
    val outcome = runCatching { api.accountMgrAction("wake-all") }
    onDone(outcome.isSuccess)
}
