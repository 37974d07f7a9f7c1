package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.voice.PrincipalVoice
import net.midevio.sessions.core.PrincipalApi

/**
 * Turns each settled voice capture into screen state. A started session is opened, and a capture
 * with no target chat that heard nothing or failed shows a problem line. Failures worth reporting
 * are reported in the background.
 */
internal class VoiceOutcomeCollector(
    private val scope: CoroutineScope,
    private val problem: MutableState<String?>,
    private val launched: MutableState<String?>,
    private val open: MutableState<String?>,
    private val viewing: Boolean,
    private val api: PrincipalApi,
    private val app: AppHost,
) : FlowCollector<PrincipalVoice.Outcome> {
    /**
     * Delivered changes nothing, and a capture aimed at an existing chat never sets the problem
     * line.
     */
    override suspend fun emit(o: PrincipalVoice.Outcome) {
        when (o) {
            is PrincipalVoice.Outcome.Started -> {
                // Clears any earlier problem first, then stores the same session name as both
                // launched and open, so the new session shows at once.
                problem.value = null; launched.value = o.session; open.value = o.session
            }
            is PrincipalVoice.Outcome.Delivered -> Unit
            is PrincipalVoice.Outcome.NothingHeard ->
                if (o.target == null) problem.value = "We did not hear anything. Try again, a little closer."
            is PrincipalVoice.Outcome.Failed -> if (o.target == null) {
                val (words, worthReporting) = plainProblem(o.error)
                // A saved recording adds a note after the plain words, pointing to Recordings for
                // resending.
                problem.value = if (o.saved)
                    "$words Your recording is saved in Recordings, so you can send it again."
                else words
                // Reporting runs in [scope], so emit returns without waiting for it.
                if (worthReporting) scope.launch {
                    report(viewing, api, app, "voice new chat", o.error)
                }
            }
        }
    }
}
