package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.AccountMgrState

/**
 * Fleet-wide wake: sends the "wake-all" account-manager action with the current
 * model, waits a beat, then clears the waking flag and flashes the outcome.
 */
internal suspend fun wakeAll(
    vm: SessionsViewModel,
    state: MutableState<AccountMgrState?>,
    waking: MutableState<Boolean>,
    scope: CoroutineScope,
    hint: MutableState<String?>,
) {
    // Null when no account-manager state is loaded yet; the action is then sent with a null
    // priority.
    val priority = state.value?.currentModel
    // Any exception from the call becomes the failure flash, so the waking flag is still cleared.
    val result = runCatching { vm.api.accountMgrAction("wake-all", priority) }
    delay(1500)
    waking.value = false
    flash(scope, hint, if (result.isSuccess) "Wake dispatched to fleet" else "Wake failed")
}
