package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Briefly flag the Mosh cell as "copied" (2s), then clear it. */
private suspend fun flashMoshCellCopied(copied: MutableState<Boolean>) {
    // If the coroutine is cancelled during the delay, the reset below never runs and copied stays
    // true.
    copied.value = true
    delay(2_000L)
    copied.value = false
}
