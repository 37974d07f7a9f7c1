/*
 * Reads the current WindowState on each settled emission and ignores the emitted list itself. It
 * updates the host's size text and, outside E2E mode, writes the placement and the floating
 * geometry to the store.
 */
package net.midevio.sessions.desktop

import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState

import kotlinx.coroutines.flow.FlowCollector

import net.midevio.kit.ui.KeyValueStore

internal class PlacementSaver(
    private val host: DesktopHost,
    private val state: WindowState,
    private val e2e: Boolean,
    private val winPrefs: KeyValueStore
) : FlowCollector<List<Any>> {
    override suspend fun emit(value: List<Any>) {
        // Example: a 1200.7 by 800 dp floating window gives "1200x800dp Floating", because toInt
        // truncates.
        host.windowSize =
            "${state.size.width.value.toInt()}x${state.size.height.value.toInt()}dp " +
                    "${state.placement}"
        if (e2e) {

        } else {
            winPrefs.putString("placement", state.placement.name)
            // Bounds are written only while the window is floating, so maximized or fullscreen
            // bounds never replace them.
            if (state.placement == WindowPlacement.Floating) {
                winPrefs.putString("w", state.size.width.value.toInt().toString())
                winPrefs.putString("h", state.size.height.value.toInt().toString())
                val position = state.position
                // Other position types have no coordinates, so the stored x and y stay as they
                // were.
                if (position is WindowPosition.Absolute) {
                    winPrefs.putString("x", position.x.value.toInt().toString())
                    winPrefs.putString("y", position.y.value.toInt().toString())
                }
            }
        }
    }
}
