package net.midevio.sessions.app.ui

import kotlin.Pair
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * A process-wide bus for scroll requests, so a caller *outside* the pane stack can ask the stack to
 * scroll a region.
 *
 * A [SharedFlow] (not state) because each scroll is a discrete action — re-requesting the same pane
 * must re-fire, which state wouldn't guarantee.
 */
object PaneScroll {
    /** The region to scroll, paired with an integer argument. */
    val events = MutableSharedFlow<Pair<Region, Int>>(extraBufferCapacity = 16)
}
