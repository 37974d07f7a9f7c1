package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Freezes values while a press is held, so the control under the finger
 * keeps showing what it showed when the press began.
 */
class PressHold {
    var held by mutableStateOf(false)
        internal set

    /**
     * [live] while no press is held; while one is, the value last seen
     * before it began. Wrap a control's parameters:
     * `pressFrozen.hold("in_flight" to kind)`.
     */
    @Composable
    fun <T> hold(live: T): T {
        // A plain array rather than state, so overwriting it never triggers recomposition;
        // remember keeps one box per call site.
        val box = remember { arrayOf<Any?>(live) }
        // While held, the box keeps the value from before the press, even when live changes.
        if (!held) box[0] = live
        @Suppress("UNCHECKED_CAST")
        return box[0] as T
    }
}
