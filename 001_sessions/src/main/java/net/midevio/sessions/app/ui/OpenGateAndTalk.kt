package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.kit.core.ApiException
import net.midevio.kit.ui.Haptics
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.Gate

// Opens a session for the gate; a 404 means the gate has closed, so the gate
// list is refreshed as well.
private suspend fun openGateAndTalk(
    vm: SessionsViewModel,
    g: Gate,
    onOpenSession: (String) -> Unit,
    error: MutableState<String?>,
    opening: MutableState<Boolean>,
) {
    try {
        val r = vm.api.openGateSession(g.id)
        Haptics.success()
        // Refreshes the gate list before navigating, so the opened gate's new state is shown on
        // return.
        vm.refreshGates()
        onOpenSession(r.session)
    } catch (e: ApiException) {
        Haptics.error()
        val msg = if (e.status == 404) "This gate is no longer open." else "Could not open a session (${e.status}). Try again."
        error.value = msg
        // On a 404 the list is refreshed so the closed gate drops out.
        if (e.status == 404) vm.refreshGates()
    } catch (_: Exception) {
        error.value = "Could not reach the server. Try again."
    }
    // Reached after success and after either caught failure, so the opening flag always clears.
    opening.value = false
}
