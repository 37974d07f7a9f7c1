package net.midevio.sessions.app.ui

import kotlinx.coroutines.flow.FlowCollector
import net.midevio.sessions.core.TerminalRenderer

// Renders each incoming server output chunk and passes the lines downstream.
class RescueServerRenderCollector(
    private val collector: FlowCollector<List<AnsiLine?>?>,
    private val renderer: TerminalRenderer,
) : FlowCollector<String?> {
    /**
     * Suspends until downstream has handled the rendered lines, so chunks stay in arrival order.
     */
    override suspend fun emit(value: String?) {
        collector.emit(renderer.render(value))
    }
}
