package net.midevio.sessions.app.ui

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The dashboard's active region and pane width, held in a non-Compose
 * singleton. [tri] carries the three-pane fold policy, [wide] whether the
 * viewport is wide.
 */
internal object ActiveRegion {
    /**
     * Starts on LIST, and collectors get the current region at once.
     */
    val region: MutableStateFlow<Region> = MutableStateFlow(Region.LIST)

    /**
     * Volatile gives cross-thread visibility of plain writes only.
     */
    @Volatile var tri: Boolean = false
    @Volatile var wide: Boolean = false
}
