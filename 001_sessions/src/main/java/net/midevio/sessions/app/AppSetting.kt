package net.midevio.sessions.app

import kotlinx.coroutines.flow.StateFlow

/**
 * A local preference toggle the host offers in the Settings pane.
 */
interface AppSetting {
    val label: String
    val description: String
    /** Whether the toggle can usefully be on right now. */
    val available: Boolean get() = true
    /**
     * Read-only state; set() is the way to change the toggle.
     */
    val on: StateFlow<Boolean>
    fun set(value: Boolean)
}
