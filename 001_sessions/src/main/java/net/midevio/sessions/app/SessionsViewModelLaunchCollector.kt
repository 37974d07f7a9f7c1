package net.midevio.sessions.app

import kotlinx.coroutines.flow.FlowCollector
import net.midevio.sessions.app.ui.TextFocus
import net.midevio.sessions.app.voice.VoiceActions

/**
 * Collects launch events from {@link VoiceActions#getLaunched()}. Each
 * event marks the new session and selects it, unless the user is typing
 * into a text field (tracked by {@link TextFocus}). In that case the
 * current selection stays and a toast is shown instead. Either way, the
 * flow's replay cache is reset afterwards so this launch is not replayed
 * to a later collector.
 */
internal class SessionsViewModelLaunchCollector(
    private val viewModel: SessionsViewModel,
) : FlowCollector<String> {
    /**
     * Marking runs before the typing check, so the session is flagged new on both paths, even when
     * the selection is kept.
     */
    override suspend fun emit(value: String) {
        viewModel.markNew(value)
        val now = System.currentTimeMillis()
        // Typing is judged at this moment from the focus flag and viewModel.lastTyping.
        val typingNow = SelectionRules.typingNow(TextFocus.inTextField, now, viewModel.lastTyping)
        if (typingNow) {
            VoiceActions.showToast("$value launched — it's at the top of the list")
        } else {
            viewModel.select(value)
        }
        VoiceActions.launched.resetReplayCache()
    }
}
