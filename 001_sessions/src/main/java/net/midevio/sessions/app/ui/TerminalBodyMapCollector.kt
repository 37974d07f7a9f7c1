/*
 * Sits between a screen-text flow and a block-list collector: each screen string is cached when an
 * instance is set, then rendered into blocks and forwarded downstream.
 */
package net.midevio.sessions.app.ui

import kotlinx.coroutines.flow.FlowCollector
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.TermBlock
import net.midevio.sessions.core.TerminalRenderer

/** 有 instance 时缓存整屏快照，再把屏幕文本渲染成块下发。 */
class TerminalBodyMapCollector(
    private val downstream: FlowCollector<List<TermBlock>>,
    private val instance: String?,
    private val app: AppHost,
    private val session: String,
    private val renderer: TerminalRenderer,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // With a null instance nothing is cached, but rendering still happens.
        instance?.let { app.cache.saveScreenThrottled(session, it, value) }
        downstream.emit(renderer.render(value))
    }
}
