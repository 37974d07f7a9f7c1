/*
 * Suspending callback that copies the latest blocks into the shown state, so the displayed list
 * stays fixed while a freeze or press-hold is active.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import net.midevio.sessions.core.TermBlock

private class FreezeStateUpdater(
    private val freeze: SelectionFreeze,
    private val press: PressHold,
    private val blocks: State<List<TermBlock>>,
    private val shown: MutableState<List<TermBlock>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // 冻结或按住期间不更新 shown。
        if (!freeze.frozen && !press.held) shown.value = blocks.value
    }
}
