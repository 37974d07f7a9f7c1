package net.midevio.sessions.app.ui

import kotlinx.coroutines.flow.FlowCollector
import net.midevio.sessions.core.TerminalRenderer

// Renders each incoming terminal chunk and passes the lines downstream.
class RescueTerminalRenderCollector(
    private val collector: FlowCollector<List<AnsiLine?>?>,
    private val renderer: TerminalRenderer,
) : FlowCollector<String?> {
    /**
     * Every chunk, null included, goes to the renderer; its result is emitted unchanged.
     */
    override suspend fun emit(value: String?) {
        collector.emit(renderer.render(value))
    }
}
