package net.midevio.sessions.app.ui

import net.midevio.sessions.core.RescueHost
import net.midevio.sessions.core.RescueRelay

/** Load the host list from the relay. */
internal suspend fun loadHosts(relay: RescueRelay): List<RescueHost> = relay.hosts()
