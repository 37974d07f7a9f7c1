/*
 * Collects (region, direction) scroll requests and turns those for the terminal region into
 * animated scrolls of the lazy list.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.flow.FlowCollector

/** 终端区域的滚动请求：处于活动状态时按方向动画滚动列表（每步 160dp）。 */
internal class TerminalScrollCollector(
    private val isActive: () -> Boolean,
    private val listState: LazyListState,
    private val density: Density,
) : FlowCollector<Pair<Region?, Int>> {
    override suspend fun emit(pair: Pair<Region?, Int>) {
        val (r, dir) = pair
        if (r == Region.TERMINAL && isActive()) {
            // The distance in pixels is dir × 160 × density: at density 2.0, a dir of -1 scrolls
            // 320 px toward the start.
            listState.animateScrollBy(dir * 160f * density.density)
        }
    }
}
