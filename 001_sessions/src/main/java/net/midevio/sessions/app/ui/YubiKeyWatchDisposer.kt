package net.midevio.sessions.app.ui

import androidx.compose.runtime.DisposableEffectResult

import net.midevio.sessions.app.sign.YubiKeyPort

/** Stop watching when the card leaves composition. */
class YubiKeyWatchDisposer(private val port: YubiKeyPort?) : DisposableEffectResult {
    override fun dispose() {
        // With no port, disposing does nothing; otherwise watching is switched off.
        if (port != null) port.watch(false)
    }
}
