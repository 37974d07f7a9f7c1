/*
 * Helpers for a chat shell's launch action: tapping creates a chat off the main thread, and
 * press-and-hold records a voice message. The shared `starting` flag and the voice phase gate both
 * paths, so neither starts while a chat is being created or a voice phase is active. Menu and
 * close helpers clear their visible state before acting, and the extension properties read and
 * write the given state holders directly.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.voice.PrincipalVoice
import net.midevio.sessions.core.ChatMessage
import net.midevio.sessions.core.PrincipalApi
import net.midevio.sessions.core.PrincipalAttachment

/** The launch action: creates a new chat off the main thread and opens it. */
private fun newChat(
    launchPhase: PrincipalVoice.Phase?,
    scope: CoroutineScope,
    starting: MutableState<Boolean>,
    problem: MutableState<String?>,
    api: PrincipalApi,
    launched: MutableState<String?>,
    open: MutableState<String?>,
    viewing: Boolean,
    app: AppHost,
) {
    // A second tap while a creation is in flight, or while recording or sending, returns here, so
    // one press never creates two chats.
    if (starting.value || launchPhase != null) return
    starting.value = true
    problem.value = null
    scope.launch {
        // `createChat` runs on `Dispatchers.IO`, and any thrown error is caught and passed to
        // `fail` with the label "new chat" instead of escaping the coroutine.
        runCatching { withContext(Dispatchers.IO) { api.createChat() } }
            .onSuccess {
                // The new chat is stored as both the launched and the open chat, so it opens right
                // away.
                launched.value = it
                open.value = it
            }
            .onFailure { fail(scope, problem, viewing, api, app, "new chat", it) }
        // This runs after either branch, so the launch action works again after a failure as well
        // as after a success.
        starting.value = false
    }
}

/** Press-and-hold on the launch action: starts recording a voice message. */
private fun holdToSay(
    canWrite: Boolean,
    launchPhase: PrincipalVoice.Phase?,
    api: PrincipalApi,
    starting: MutableState<Boolean>,
    problem: MutableState<String?>,
) {
    // Voice recording also needs `canWrite`, and it is refused during chat creation or an existing
    // voice phase.
    if (!canWrite || launchPhase != null || starting.value) return
    problem.value = null
    // The `null` passed here matches `isRecording(null)` in the long-press handler, so that check
    // finds this recording.
    PrincipalVoice.start(api, null)
}

// Accessibility for the launch action: tap starts a chat, long-press records or stops a message.
private fun chatSemantics(
    launchPhase: PrincipalVoice.Phase?,
    starting: MutableState<Boolean>,
    latestNewChat: State<() -> Unit>,
    latestHold: State<() -> Unit>,
): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription =
        when (launchPhase) {
            PrincipalVoice.Phase.RECORDING -> "Listening… let go to send."
            PrincipalVoice.Phase.SENDING -> "Writing down what you said…"
            // With no voice phase, the description follows the `starting` flag.
            null -> if (starting.value) "Starting your chat…" else "Start a new chat. Hold to say it instead."
        }
    onClick(label = "Start a new chat") {
        // The action is read through `State`, so the latest lambda runs rather than the one
        // captured when the semantics were built.
        latestNewChat.value()
        true
    }
    onLongClick(label = "Say a message") {
        // A long-press toggles: it stops an ongoing recording, otherwise it runs the hold action.
        if (PrincipalVoice.isRecording(null)) PrincipalVoice.stop() else latestHold.value()
        true
    }
}

// Menu and dialog actions dismiss before acting.
private fun menuAccessClick(onAccess: () -> Unit, menu: MutableState<Boolean>) {
    // The menu is hidden before the action runs.
    menu.value = false
    onAccess()
}

private fun menuSignOutClick(onSignOut: () -> Unit, menu: MutableState<Boolean>) {
    menu.value = false
    onSignOut()
}

private fun closeChat(model: PrincipalChatsModel, name: String, confirmClose: MutableState<String?>) {
    // The confirmation is cleared before the chat is closed.
    confirmClose.value = null
    model.close(name)
}

// State accessors for the chat thread.
private var MutableState<List<ChatMessage>>.threadMessages: List<ChatMessage>
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String>.typedText: String
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.isWaiting: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String?>.threadProblem: String?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<List<PrincipalAttachment>>.stagedAttachments: List<PrincipalAttachment>
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.isUploading: Boolean
    get() = value
    set(value) {
        this.value = value
    }

/** Voice phase per chat. */
private val State<Map<String, PrincipalVoice.Phase>>.voicePhases: Map<String, PrincipalVoice.Phase>
    get() = value
