package net.midevio.sessions.app.ui

import net.midevio.sessions.core.GrantResult
import net.midevio.sessions.core.RescueHost
import net.midevio.sessions.core.RescueRelay

/** Ask the relay to grant the chosen host, passing the signed request. */
internal suspend fun grantHost(
    relay: RescueRelay,
    h: RescueHost,
    signed: String,
): GrantResult = relay.grant(h.id, signed)
