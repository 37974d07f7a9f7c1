package net.midevio.sessions.app.ui

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.flow.FlowCollector
import net.midevio.sessions.app.SessionsViewModel

// Scrolls the chat list when a region scroll targets the chat of the selected session.
internal class ScrollOnRegionCollector(
    private val vm: SessionsViewModel,
    private val session: String,
    private val listState: LazyListState,
    private val density: Density,
) : FlowCollector<Pair<Region, Int>> {
    override suspend fun emit(pair: Pair<Region, Int>) {
        val (r, dir) = pair
        // Events for other regions, or arriving while another session is selected, are ignored.
        if (r == Region.CHAT && vm.selected.value == session)
            // Each step is 160 dp in pixels, e.g. dir -1 at density 2.0 scrolls back 320 px.
            listState.animateScrollBy(dir * 160f * density.density)
    }
}
