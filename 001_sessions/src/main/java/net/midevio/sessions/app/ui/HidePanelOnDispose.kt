/*
 * Effect disposal result that clears the runner's visible flag when Compose disposes the owning
 * effect.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.DisposableEffectResult

import net.midevio.sessions.app.recover.CrucialRunner

private class HidePanelOnDispose(
    private val runner: CrucialRunner,
) : DisposableEffectResult {
    override fun dispose() {
        runner.visible = false
    }
}
