package net.midevio.sessions.app.ui

import net.midevio.sessions.core.RescueRelay

/** Signs in to the relay. */
private suspend fun signInRelay(relay: RescueRelay) {
    // Any failure from signIn reaches the caller unchanged.
    relay.signIn()
}
