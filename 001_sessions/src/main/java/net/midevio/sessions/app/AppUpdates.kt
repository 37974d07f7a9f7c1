package net.midevio.sessions.app

import kotlinx.coroutines.flow.StateFlow

/**
 * The host's update affordance.
 */
interface AppUpdates {
    /**
     * Exposed read-only; checkNow() and restart() are how callers act on it.
     */
    val state: StateFlow<UpdateState>
    /** Checks for an update now. */
    fun checkNow()
    /** Relaunches into the staged version. */
    fun restart()
}
