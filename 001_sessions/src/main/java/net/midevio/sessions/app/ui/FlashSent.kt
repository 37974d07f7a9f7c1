package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** 1.5 s ✓ sent acknowledgement on the action bar. */
internal suspend fun flashSent(sent: MutableState<Boolean>) {
    sent.value = true
    // Cancellation during this delay skips the reset, leaving the flag true.
    delay(1500)
    sent.value = false
}
