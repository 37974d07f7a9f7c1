package net.midevio.sessions.app

import net.midevio.kit.ui.ClientReporter

/**
 * Shared error handling for one-shot session actions: run [block]; on
 * failure put its message on the error state and report it.
 */
internal suspend fun SessionsViewModel.runAction(block: suspend () -> Unit) {
    // Failures stop here: callers never see the exception, only the error state and the report.
    try {
        block()
    } catch (e: Exception) {
        _error.value = e.message
        ClientReporter.error("session action", e)
    }
}
