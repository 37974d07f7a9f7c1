package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

import net.midevio.sessions.core.SessionsApi

/** Load the request for [id] into [phase]. */
private suspend fun loadPhase(
    api: SessionsApi,
    id: String,
    phase: MutableState<SignPhase>,
) {
    // Delegates entirely, so any exception from loadSigningCard reaches the caller.
    loadSigningCard(api, id, phase)
}
