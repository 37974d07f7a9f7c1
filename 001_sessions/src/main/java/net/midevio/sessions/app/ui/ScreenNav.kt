package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Shared navigation state: each flag tells whether the corresponding screen is open.
object ScreenNav {
    /**
     * The flags are independent; nothing here keeps more than one screen from being open at once.
     */
    val recordings = mutableStateOf(false)
    val account = mutableStateOf(false)
    val queues = mutableStateOf(false)
    val gates = mutableStateOf(false)
    /** Sub-gate to focus when [gates] opens; null when none is requested. */
    val gateFocus: MutableState<String?> = mutableStateOf(null)
    val notes = mutableStateOf(false)
}
