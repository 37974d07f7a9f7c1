/*
 * Composes the terminal screen for one session. It reads the view model's state for the session's
 * label and model, and opens a TerminalSession whose screens are rendered off the main thread into
 * blocks. It then lays out the header, an error line, the output split with a question card, a key
 * bar and an input box. The terminal, renderer, freeze, send error and card height are all
 * remembered by session, so switching sessions rebuilds them together. The same freeze and
 * coroutine scope go to both send paths, but the send error is handed only to the input path.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.TerminalPalette
import net.midevio.sessions.core.TerminalRenderer
import net.midevio.sessions.core.TerminalSession

private val palette = TerminalPalette.dark

/** Terminal screen for one session: header, error banner, output, key bar and input. */
@Composable
private fun TerminalBody(
    vm: SessionsViewModel,
    session: String,
    instance: String?,
    fullscreen: Boolean,
    onBack: () -> Unit,
    showHeader: Boolean,
    onFullscreen: () -> Unit,
    headerExtra: @Composable () -> Unit,
) {
    val app = Platform.host
    val frame by vm.state.collectAsStateWithLifecycle()
    // Falls back to the raw session string when there is no frame yet or it has no label for this
    // session. In that case the model stays null.
    val label = frame?.labels?.get(session) ?: session
    val model = frame?.models?.get(session)

    // Keyed on session, so recompositions reuse one connection, while a new session string builds
    // a fresh TerminalSession.
    val term = remember(session) { TerminalSession(vm.api, session) }
    val scope = rememberCoroutineScope()
    // Kept as a MutableState rather than a delegate so that sendFromInput can write it. Keying it
    // on session drops the previous session's error.
    val sendError = remember(session) { mutableStateOf<String?>(null) }

    val renderer = remember(session) { TerminalRenderer(palette) }
    val blocks by
        remember(session) {
            // If instance is non-null and the cache has a screen for it, that screen is emitted
            // before any live ones. distinctUntilChanged skips re-rendering identical consecutive
            // screens. conflate lets a slow render skip to the newest screen. flowOn runs both the
            // rendering and everything upstream on Dispatchers.Default. The UI sees an empty list
            // until the first render arrives.
            term.screens()
                .onStart { if (instance != null) app.cache.loadScreen(session, instance)?.let { emit(it) } }
                .distinctUntilChanged()
                .conflate()
                .map { renderer.render(it) }
                .flowOn(Dispatchers.Default)
        }.collectAsStateWithLifecycle(initialValue = emptyList())
    // One freeze per session, shared by the output, the key bar and the input send paths.
    val freeze = remember(session) { SelectionFreeze() }

    // The header hides on scroll only in fullscreen on screens narrower than the wide layout.
    val hide = if (fullscreen && showHeader && screenWidthDp().dp < wideMinWidth) rememberHeaderHide(session) else null
    // imePadding keeps the column above the keyboard. The nested scroll connection is attached
    // only when hide exists, so scroll events reach the header logic only in that case.
    Column(
        Modifier
            .fillMaxSize()
            .background(Seq1.termBg)
            .imePadding()
            .then(if (hide != null) Modifier.nestedScroll(hide.connection) else Modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (showHeader) {
            if (fullscreen) {
                // hide may be null here, for example in fullscreen on a wide screen.
                SlidingHeader(hide, Seq1.stone900) {
                    TerminalHeader(label, model, fullscreen, onBack, onFullscreen, headerExtra)
                }
            } else {
                TerminalHeader(label, model, fullscreen, onBack, onFullscreen, headerExtra)
            }
        }

        // The connection error shows only after the terminal stays disconnected for 3 seconds.
        val connected by term.connected.collectAsStateWithLifecycle()
        var showDisconnected by remember(session) { mutableStateOf(false) }
        // The effect restarts whenever connected changes. For example, if the connection drops at
        // 0 s and returns at 2 s, the pending delay is cancelled and the banner never shows.
        LaunchedEffect(connected) {
            if (connected) {
                showDisconnected = false
            } else {
                delay(3_000)
                showDisconnected = true
            }
        }
        // A send error takes priority over the disconnect notice.
        val err = sendError.value ?: if (showDisconnected) "Connection error" else null
        if (err != null) {
            Text(
                err,
                color = Seq1.termError,
                style = mono(11),
                modifier =
                    Modifier
                        .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 0.dp)
                        .fillMaxWidth()
                        .border(1.dp, Seq1.termError.copy(alpha = 0.2f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }

        // Measured height of the question card in pixels. Terminals are always question-eligible.
        var cardPx by remember(session) { mutableStateOf(0) }
        // weight(1f) gives the split all the height left between the error line and the key bar.
        QuestionSplit(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            card = { cardContent(vm, session) },
            hasQuestion = true,
            onCardHeightPx = { cardPx = it },
        ) {
            // cardPx is passed along so the output content can account for the measured card
            // height.
            splitContent(session, term, freeze, blocks, vm, cardPx)
        }

        // Key bar: each key is sent to the terminal.
        KeyBar { text -> sendFromKeyBar(freeze, scope, term, text) }

        // Input box; reports typing to the view model and sends its text to the terminal.
        TermComposer(
            onTyping = vm::typing,
            onSend = { text -> sendFromInput(freeze, scope, term, sendError, text) },
            termId = "term:$session",
            enabled = true,
            api = vm.api,
        )
    }
}
