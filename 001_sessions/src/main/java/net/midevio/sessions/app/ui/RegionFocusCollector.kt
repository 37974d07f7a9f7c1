package net.midevio.sessions.app.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Requests focus for the input field when [region] is emitted and its pane is the focused one.
 */
internal class RegionFocusCollector(
    private val region: Region,
    private val isFocusedPane: () -> Boolean,
    private val scope: CoroutineScope,
    private val focus: FocusRequester,
) : FlowCollector<Region> {
    override suspend fun emit(value: Region) {
        // The pane check keeps an unfocused pane from taking focus when its region is emitted.
        if (value == region && isFocusedPane()) {
            try {
                focus.requestFocus()
            } catch (_: Throwable) {
                // The requester may not be attached to a composed node yet.
            }
        }
    }
}
