/*
 * Keeps overlay-menu state in shared flows; show resets selection and sets the system flag before
 * opening, while hide clears only open.
 */
package net.midevio.sessions.app.ui

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Global overlay-menu state.
 */
internal object HeaderMenu {
    val open = MutableStateFlow(false)
    val selected = MutableStateFlow(0)
    val systemOpen = MutableStateFlow(false)

    fun show(system: Boolean = false) {
        selected.value = 0
        systemOpen.value = system
        open.value = true
    }

    fun hide() {
        open.value = false
    }
}
