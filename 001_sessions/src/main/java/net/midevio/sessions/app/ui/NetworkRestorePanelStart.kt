package net.midevio.sessions.app.ui

import net.midevio.sessions.core.RescueRelay

/** Signs in to the relay. */
internal suspend fun signInRelay(relay: RescueRelay) {
    // Any failure from signIn reaches the caller unchanged, as its reason.
    when (val r = relay.signIn()) {
        is RescueRelay.Signed.Out -> error(r.reason)
        is RescueRelay.Signed.Offline -> error(r.reason)
        RescueRelay.Signed.In -> {}
    }
}
