/*
 * Draws the content of overlays inside an animated visibility scope: chat or terminal for a
 * selected session, terminal alone, recordings, or queues. Each composable registers a platform
 * back handler before drawing its screen, and most give system back the same action as the
 * screen's own close control.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import net.midevio.sessions.app.SessionsViewModel

@Composable
private fun AnimatedVisibilityScope.chatOrTerminalContent(vm: SessionsViewModel, selected: State<String?>) {
    // With no selected session, nothing is drawn and no back handler is registered.
    val s = selected.value ?: return
    // System back closes the overlay; the chat's own back control goes
    // through chatBack(), the terminal's closes the overlay.
    PlatformBackHandler(onBack = vm::closeOverlay)
    if (vm.showsChat(s)) {
        ChatView(vm, s, true, vm::chatBack)
    } else {
        TerminalView(vm, s, true, onBack = vm::closeOverlay)
    }
}

@Composable
private fun AnimatedVisibilityScope.terminalContent(vm: SessionsViewModel, selected: State<String?>) {
    val s = selected.value ?: return
    PlatformBackHandler(onBack = vm::closeOverlay)
    TerminalView(vm, s, true, onBack = vm::closeOverlay)
}

@Composable
private fun AnimatedVisibilityScope.recordingsContent(vm: SessionsViewModel, showRecordings: MutableState<Boolean>) {
    // Both back paths only set the caller's flag to false, so hiding this overlay is left to
    // whoever reads that flag.
    PlatformBackHandler(onBack = { showRecordings.value = false })
    RecordingsScreen(vm) { showRecordings.value = false }
}

@Composable
private fun AnimatedVisibilityScope.queuesContent(vm: SessionsViewModel, wide: Boolean, showQueues: MutableState<Boolean>) {
    PlatformBackHandler(onBack = { showQueues.value = false })
    QueuesScreen(vm, wide, onDone = { showQueues.value = false })
}
