package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

import net.midevio.sessions.core.SessionsApi

/** Load the principal set into the screen state. */
suspend fun loadPrincipals(
    api: SessionsApi,
    people: MutableState<People?>,
    loadProblem: MutableState<String?>,
) {
    // Passes the same state holders through unchanged, so load decides what each holds.
    load(api, people, loadProblem)
}
