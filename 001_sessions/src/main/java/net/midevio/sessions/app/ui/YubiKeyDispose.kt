/*
 * When disposed, cancels any held YubiKey session, then clears it and the entered PIN.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import net.midevio.sessions.app.recover.YubiKeyUnlock

private class YubiKeyDispose(
    private val ykState: MutableState<YubiKeyUnlock.Session?>,
    private val pinState: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // Cancel runs first, while the state still holds the session.
        ykState.value?.cancel()
        ykState.value = null
        pinState.value = ""
    }
}
