package net.midevio.sessions.app

import kotlinx.coroutines.flow.MutableStateFlow

object KeyboardPresence {
    /**
     * A shared flow that starts at false; any caller can set its value.
     */
    val present = MutableStateFlow(false)
    // Caption for the primary modifier key; platforms set it.
    @Volatile var primaryLabel: String = "CTRL"
}
