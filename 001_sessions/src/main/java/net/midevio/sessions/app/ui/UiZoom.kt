/*
 * Keeps one app-wide zoom factor in a state flow; load restores it from a key-value store and each
 * later change is saved back.
 */
package net.midevio.sessions.app.ui

import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import net.midevio.kit.ui.KeyValueStore

object UiZoom {
    const val MIN = 0.7f
    const val MAX = 1.6f
    private const val STEP = 0.1f

    val zoom = MutableStateFlow(1f)
    private var prefs: KeyValueStore? = null

    fun load(store: KeyValueStore) {
        prefs = store
        zoom.value = store.getFloat("zoom", 1.0f).coerceIn(MIN, MAX)
    }

    fun zoomIn() = set(zoom.value + STEP)
    fun zoomOut() = set(zoom.value - STEP)
    fun reset() = set(1f)

    private fun set(z: Float) {
        // Rounds to one decimal before clamping, so 1.5 + 0.1 becomes exactly 1.6, and 1.6 + 0.1
        // stays 1.6.
        zoom.value = ((z * 10).roundToInt() / 10f).coerceIn(MIN, MAX)
        // Until load runs, prefs is null and changes stay in memory.
        prefs?.putFloat("zoom", zoom.value)
    }
}
