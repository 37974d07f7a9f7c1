/*
 * Renders one row of a lazy session list as a SessionCard, clamped in width and animated when rows
 * reorder. The instance holds the item list plus State objects for selection, panes, new session,
 * connection, heal tasks, close stages, forced idle and dictation. Each invoke reads their current
 * values for the row's session name, so the row recomposes when any of them changes. It then
 * passes the derived flags to SessionCard. invoke only delegates to Content.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.midevio.sessions.app.CloseStage
import net.midevio.sessions.app.PaneSelection
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.DictatePhase
import net.midevio.sessions.core.HealTaskInfo
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.StateFrame

public class SessionListItemBody(
    private val items: List<Any?>,
    private val wide: Boolean,
    private val frame: StateFrame,
    private val multi: Boolean,
    private val vm: SessionsViewModel,
    private val onDictate: (sessionName: String) -> Unit,
    private val selectedDelegate: State<String?>,
    private val panesDelegate: State<PaneSelection>,
    private val newSessionDelegate: State<String?>,
    private val connectedDelegate: State<Boolean>,
    private val healDelegate: State<Map<String, HealTaskInfo>>,
    private val closeStageDelegate: State<Map<String, CloseStage>>,
    private val forcedIdleDelegate: State<Set<String>>,
    private val dictationDelegate: State<Pair<String, DictatePhase>?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        Content(scope, index)
    }

    @Composable
    private fun Content(scope: LazyItemScope, index: Int) {
        // Every item reaching this row must be a SessionEntry; any other type makes the cast throw
        // ClassCastException.
        val s = items[index] as SessionEntry

        // Cards are clamped to a readable width; wide layouts allow a larger clamp.
        val widthMax = if (wide) 1000.dp else 576.dp
        // animateItem: animates the row itself when the list reorders.
        val cardMod = with(scope) { Modifier.animateItem(/* default */) }
            .widthIn(max = widthMax)
        val selected = selectedDelegate.value == s.name
        // A session open as a pane that is NOT the active one. Panes only exist with `multi`; the
        // active session keeps precedence, so this applies only to the non-selected case.
        val inPanes = multi && s.name != selectedDelegate.value && panesDelegate.value.has(s.name)
        // Gives a one-based slot number for any session open in a pane, including the selected
        // one, unlike inPanes. For example, a session held in slots[1] yields 2.
        val paneIdx = if (multi && panesDelegate.value.has(s.name)) {
            panesDelegate.value.slots.indexOfFirst { it.session == s.name } + 1
        } else {
            null
        }
        val isNewSession = s.name == newSessionDelegate.value
        val connected = connectedDelegate.value
        // Map and set lookups give null or false for sessions with no heal task, no close stage or
        // no forced-idle mark.
        val ti = healDelegate.value[s.name]
        val stage = closeStageDelegate.value[s.name]
        val forcedIdle = s.name in forcedIdleDelegate.value

        // The Box carries the width clamp and item animation, so SessionCard receives no size
        // modifier of its own.
        Box(cardMod) {
            SessionCard(
                vm = vm,
                s = s,
                frame = frame,
                selected = selected,
                isNew = isNewSession,
                connected = connected,
                heal = ti,
                closeStage = stage,
                forcedIdle = forcedIdle,
                dictation = dictationDelegate.value,
                onDictate = onDictate,
                member = inPanes,
                paneNumber = paneIdx,
            )
        }
    }
}
