/*
 * Draws the gate at a list index as a row, given the current time value; tapping it stores that
 * gate's id in the shared open-id state.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import net.midevio.sessions.core.Gate

private class GatesItemContent(
    private val items: List<Gate>,
    private val openId: MutableState<String>,
    private val now: State<Long>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The tap handler is remembered per openId and item, so recomposition reuses it.
        GateRow(
            g = item,
            now = now.value,
            onOpen = remember(openId, item) {
                {
                    openId.value = item.id
                }
            },
        )
    }
}
