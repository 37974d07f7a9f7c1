package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.AccountMgrState

/** Ask the server to resume the account-mgr healer. After a short pause,
 *  clears [resuming], flashes the outcome and refreshes [state]. */
suspend fun resumeHealer(
    vm: SessionsViewModel,
    resuming: MutableState<Boolean>,
    scope: CoroutineScope,
    hint: MutableState<String?>,
    state: MutableState<AccountMgrState>,
) {
    // Failure is captured rather than thrown, so resuming is always cleared and state refreshed
    // even when the healer is unreachable.
    val r = runCatching { vm.api.accountMgrAction("resume-healer") }
    delay(1200)
    resuming.value = false
    flash(scope, hint, if (r.isSuccess) "Healing resumed" else "Resume failed — healer unreachable")
    reloadState(vm) { state.value = it }
}
