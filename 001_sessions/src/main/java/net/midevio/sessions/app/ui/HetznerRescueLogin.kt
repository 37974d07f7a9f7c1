/*
 * Hands the signed string to the relay's Hetzner rescue call and returns its RescueLogin.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.core.RescueLogin
import net.midevio.sessions.core.RescueRelay

internal suspend fun hetznerRescueLogin(relay: RescueRelay, signed: String): RescueLogin =
    relay.hetznerRescue(signed)
