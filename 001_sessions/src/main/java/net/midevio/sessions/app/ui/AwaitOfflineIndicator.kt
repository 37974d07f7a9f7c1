package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

// One-and-a-half-second grace period before showing the offline state.
suspend fun awaitOfflineIndicator(live: State<Boolean>, showOffline: MutableState<Boolean>) {
    if (live.value) {
        showOffline.value = false
        return
    }
    // Liveness is not rechecked after the wait; only cancelling this coroutine keeps the flag
    // unset.
    delay(1500L)
    showOffline.value = true
}
