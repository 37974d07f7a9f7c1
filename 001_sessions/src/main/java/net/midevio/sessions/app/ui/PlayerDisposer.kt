/*
 * On dispose, releases whichever player the shared state holds; nothing is released when it is
 * null.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import net.midevio.sessions.app.AudioPlayer

class PlayerDisposer(private val player: MutableState<AudioPlayer?>) : DisposableEffectResult {
    override fun dispose() { player.value?.release() }
}
