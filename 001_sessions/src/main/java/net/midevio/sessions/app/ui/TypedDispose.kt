/*
 * When disposed, resets the typed text to empty and the opened document to null, so neither
 * survives the effect.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import net.midevio.sessions.app.recover.Recover

private class TypedDispose(
    private val typedState: MutableState<String>,
    private val docState: MutableState<Recover.Doc?>,
) : DisposableEffectResult {
    override fun dispose() {
        typedState.value = ""
        docState.value = null
    }
}
