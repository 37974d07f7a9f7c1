package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Show the copied confirmation, then hide it after 1.5 s. */
internal suspend fun flashCopied(copied: MutableState<Boolean>) {
    // Suspends the caller for the full 1.5 s, so launch it in its own coroutine.
    copied.value = true; delay(1500); copied.value = false
}
