/*
 * Watches window placement, size and position as one snapshot flow. Once they stop changing for
 * 400 ms, it passes the latest list to a PlacementSaver, which records and stores the geometry.
 */
package net.midevio.sessions.desktop

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowState

import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce

import net.midevio.kit.ui.KeyValueStore

/**
 * Coroutine action that persists window placement and geometry changes as they settle.
 */
internal class PlacementAutoSaver(
    private val state: WindowState,
    private val host: DesktopHost,
    private val e2e: Boolean,
    private val prefs: KeyValueStore
) {
    /**
     * The opt-in is required because debounce is a FlowPreview API.
     */
    @OptIn(FlowPreview::class)
    suspend operator fun invoke() {
        snapshotFlow { listOf(state.placement, state.size, state.position) }
            .debounce(400)
            .collect(PlacementSaver(host, state, e2e, prefs))
    }

}
