package net.midevio.sessions.app.ui

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * A process-wide bus for "focus this region" requests, so a caller *outside* the pane stack can ask
 * the stack to give a region keyboard focus. A [SharedFlow] (not state) because each request is a
 * discrete action.
 */
object PaneFocus {
    /** Which region to focus. */
    val requests = MutableSharedFlow<Region>(extraBufferCapacity = 4)

    /** Whether a request for [target] is meant for a composer in [region]. */
    fun targets(target: Region, region: Region): Boolean = target == region
}
