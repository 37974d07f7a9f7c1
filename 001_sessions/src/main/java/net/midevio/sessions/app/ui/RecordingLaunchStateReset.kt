/*
 * Waits 2.5 seconds, then sets the launch state back to "idle".
 */
package net.midevio.sessions.app.ui

private suspend fun recordingLaunchStateReset(launchState: androidx.compose.runtime.MutableState<String>) {
    kotlinx.coroutines.delay(2500)
    launchState.value = "idle"
}
