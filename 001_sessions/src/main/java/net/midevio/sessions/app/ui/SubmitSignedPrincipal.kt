package net.midevio.sessions.app.ui

import net.midevio.sessions.core.SessionsApi

/** Submit the signed principal event through the API. */
suspend fun submitSignedPrincipal(api: SessionsApi, signed: String) {
    // Any failure from the API reaches the caller; nothing is caught here.
    api.principalsSubmit(signed)
}
