package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.core.RescueHost
import net.midevio.sessions.core.TerminalPalette
import net.midevio.sessions.core.TerminalRenderer
import net.midevio.sessions.core.TerminalSession

/** Interactive terminal for a rescue host. */
@Composable
fun RescueTerminal(term: TerminalSession, h: RescueHost, onBack: () -> Unit) {
    // The renderer and the send state must survive recomposition. Keyed by host so they
    // are rebuilt only when the rescue target itself changes.
    val renderer = remember(h.id) { TerminalRenderer(TerminalPalette.dark) }
    val scope = rememberCoroutineScope()
    val sendError = remember(h.id) { mutableStateOf<String?>(null) }

    // Render the current screen as blocks off the main thread; only the latest screen is kept.
    val blockFlow = remember(h.id) {
        // Equal consecutive screens are dropped before rendering, so an unchanged screen costs no
        // block transform.
        term.screens()
            .distinctUntilChanged()
            .conflate()
            .map { transformBlocks(renderer, it) }
            .flowOn(Dispatchers.Default)
    }
    // Starts empty, so the terminal area shows nothing until the first screen has been
    // transformed.
    val blocks = blockFlow.collectAsState(initial = emptyList())
    // Debounced connection state: "disconnected" shows only after the link stays down.
    val connected = term.connected.collectAsState()
    // Starts hidden for each host, so Offline appears only after the debounce has elapsed.
    val showDisconnected = remember(h.id) { mutableStateOf(false) }
    // Keyed on the connection value, so a reconnect cancels the pending delay and a drop shorter
    // than 3s never shows Offline.
    LaunchedEffect(connected.value) {
        if (connected.value) {
            showDisconnected.value = false
        } else {
            delay(3000) // 3s debounce
            showDisconnected.value = true
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().background(Seq1.termBg).imePadding()
            .testTag("rescue-terminal"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        RescueHeader(
            title = h.host.hostname.ifBlank { h.id }.uppercase(),
            backLabel = "Back to the server",
            backTag = "rescue-terminal-back",
            onBack = onBack,
            state = if (showDisconnected.value) RelayState.Offline else RelayState.Live,
        )
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            rescueTerminalLambda11Content(connected, term, blocks, sendError, showDisconnected, this)
        }
        // Remembered so KeyBar receives the same lambda across recompositions; rebuilt only when
        // the scope or session changes.
        val sendKey = remember(scope, term) {
            { id: String -> rescueTerminalLambda11Key(scope, term, id) }
        }
        KeyBar(onKey = sendKey)
        TermComposer(
            onEnter = { },
            onSend = remember(scope, sendError, term) {
                { text: String -> rescueTerminalLambda11Send(scope, term, sendError, text) }
            },
            prompt = "rescue:${h.id}",
            false,
            null
        )
    }
}
