package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.AccountMgrState

/** Send `/login` to the account-mgr session, flash the outcome, then
 *  refresh [state] twice with short pauses so the login prompt shows up. */
suspend fun sendLogin(
    vm: SessionsViewModel,
    scope: CoroutineScope,
    hint: MutableState<String?>,
    state: MutableState<AccountMgrState>,
) {
    // A failed send is caught, so the refreshes below still run.
    val ok = runCatching { vm.api.accountMgrAction("send-login") }.isSuccess
    flash(scope, hint, if (ok) "/login sent — complete OAuth in browser" else "/login send failed")
    // State is refreshed about 0.8 s and again 2 s after the send.
    delay(800)
    reloadState(vm) { state.value = it }
    delay(1200)
    reloadState(vm) { state.value = it }
}
