package net.midevio.sessions.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.VoiceActions

/**
 * The session list: one [SessionCard] per visible session, in the view model's order. The
 * view model's error line and its "no state yet" retry sit above the cards.
 */
@Composable
fun SessionList(vm: SessionsViewModel, wide: Boolean, onDictate: (sessionName: String) -> Unit) {
    val sessions by vm.visible.collectAsStateWithLifecycle()
    val frame by vm.state.collectAsStateWithLifecycle()
    val selected by vm.selected.collectAsStateWithLifecycle()
    val panes by vm.panes.collectAsStateWithLifecycle()
    val newSession by vm.newSession.collectAsStateWithLifecycle()
    val connected by vm.connected.collectAsStateWithLifecycle()
    val heal by vm.healTasks.collectAsStateWithLifecycle()
    val closeStage by vm.closeStage.collectAsStateWithLifecycle()
    val forcedIdle by vm.forcedIdle.collectAsStateWithLifecycle()
    val dictation by VoiceActions.dictation.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val stuck by vm.stuck.collectAsStateWithLifecycle()
    // Panes only exist in the wide layout, from two slots on.
    val multi = wide && panes.active
    val listState = rememberLazyListState()
    // Keyboard steps move the selection; bring the selected card into view when it is off screen.
    LaunchedEffect(selected) {
        val i = sessions.indexOfFirst { it.name == selected }
        if (i >= 0 && listState.layoutInfo.visibleItemsInfo.none { it.index == i }) listState.animateScrollToItem(i)
    }

    Column(Modifier.fillMaxSize().testTag("session-list")) {
        // The last failed card action; a tap clears it.
        error?.let { e ->
            Text(
                e, Modifier.fillMaxWidth().clickable { vm.clearError() }.padding(horizontal = 14.dp, vertical = 8.dp),
                color = Seq1.red400, style = mono(10),
            )
        }
        // No state 12 s after start: offer a fetch.
        if (stuck && frame == null) {
            Text(
                "NO SESSION STATE YET — RETRY", Modifier.fillMaxWidth().clickable { vm.retryNow() }.padding(14.dp),
                color = Seq1.amber400, style = mono(10, tracking = Track.widest),
            )
        }
        val f = frame ?: return@Column
        LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            items(sessions, key = { it.name }) { s ->
                // A session open as a pane that is NOT the active one. The active session keeps
                // precedence, so this applies only to the non-selected case.
                val inPanes = multi && s.name != selected && panes.has(s.name)
                // 1-based slot position: the first slot gives 1. Unlike inPanes, this is also set for
                // the selected session.
                val paneIdx = if (multi && panes.has(s.name)) panes.slots.indexOfFirst { it.session == s.name } + 1 else null
                // Cards are clamped to a readable width; wide layouts allow a larger clamp.
                Box(Modifier.animateItem().widthIn(max = if (wide) 1000.dp else 576.dp)) {
                    SessionCard(
                        vm, s, f,
                        selected = s.name == selected,
                        isNew = s.name == newSession,
                        connected = connected,
                        heal = heal[s.name],
                        closeStage = closeStage[s.name],
                        forcedIdle = s.name in forcedIdle,
                        dictation = dictation,
                        onDictate = onDictate,
                        member = inPanes,
                        paneNumber = paneIdx,
                    )
                }
            }
        }
    }
}
