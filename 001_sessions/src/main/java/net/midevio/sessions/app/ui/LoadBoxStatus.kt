package net.midevio.sessions.app.ui

import net.midevio.sessions.core.BoxStatus
import net.midevio.sessions.core.RescueRelay

/** Load the box status from the relay. */
internal suspend fun loadBoxStatus(relay: RescueRelay): BoxStatus? = relay.boxStatus()
