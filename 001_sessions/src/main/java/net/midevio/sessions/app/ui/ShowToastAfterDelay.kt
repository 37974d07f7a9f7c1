package net.midevio.sessions.app.ui

import kotlinx.coroutines.delay
import net.midevio.sessions.app.voice.VoiceActions

// Clears the toast after four seconds.
suspend fun showToastAfterDelay() {
    // Cancelling during this wait leaves the current toast showing.
    delay(4000)
    VoiceActions.showToast(null)
}
