/*
 * Returns the relay's Hetzner server list unchanged; the caller picks the dispatcher.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.core.HetznerServer
import net.midevio.sessions.core.RescueRelay

internal suspend fun fetchHetznerServers(relay: RescueRelay): List<HetznerServer> =
    relay.hetznerServers()
