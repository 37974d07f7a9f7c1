package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import net.midevio.sessions.app.SessionsViewModel

/** Restart the account-mgr session. After a short pause, marks the screen
 *  ready, remounts the terminal, sets [resetStage] back to 0 and flashes a
 *  hint with the outcome. */
suspend fun resetSession(
    vm: SessionsViewModel,
    ready: MutableState<Boolean>,
    termKey: MutableState<Int>,
    resetStage: MutableState<Int>,
    scope: CoroutineScope,
    hint: MutableState<String?>,
) {
    // Any failure is caught rather than thrown, so the screen is always marked ready and the stage
    // reset, whether or not the restart succeeded.
    val ok = runCatching { vm.api.accountMgrAction("reset-session") }.isSuccess
    delay(800)
    ready.value = true
    termKey.value++                  // remount the terminal
    resetStage.value = 0             // back to the normal stage
    flash(scope, hint, if (ok) "account-mgr session restarted" else "Reset failed")
}
