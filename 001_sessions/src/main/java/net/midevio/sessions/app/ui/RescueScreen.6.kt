/*
 * Compose UI for a rescue relay: RescueHeaderFor maps an offline flag to a header relay state, and
 * RescueScreen keeps its screen state in remembered Compose state. The relay is closed when the
 * screen leaves composition or gets a different relay, and sign-in runs on a coroutine scope tied
 * to the composition.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import net.midevio.kit.core.AuthError
import net.midevio.sessions.core.BoxStatus
import net.midevio.sessions.core.RescueE2e
import net.midevio.sessions.core.RescueHost
import net.midevio.sessions.core.RescueRelay

/**
 * The back label and test tag are fixed; only the title, callback and Offline or Live state vary.
 */
@Composable
fun RescueHeaderFor(title: String, offline: Boolean, onBack: () -> Unit) =
    RescueHeader(
        title = title,
        backLabel = "Back to rescue",
        backTag = "rescue-server-back",
        onBack = onBack,
        state = if (offline) RelayState.Offline else RelayState.Live,
    )

@Composable
fun RescueScreen(relay: RescueRelay) {
    val scope = rememberCoroutineScope()
    var hosts: List<RescueHost> by remember { mutableStateOf(emptyList()) }
    var listProblem: String? by remember { mutableStateOf(null) }
    // Keyed on relay, so a new relay starts with no sign-in error and no sign-in in progress.
    var signInProblem: String? by remember(relay) { mutableStateOf(null) }
    var signingIn by remember(relay) { mutableStateOf(false) }
    var step by remember { mutableStateOf(RescueStep.LIST) }
    var open: Pair<RescueHost, RescueE2e.Channel>? by remember { mutableStateOf(null) }
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    var box by remember { mutableStateOf<BoxStatus?>(null) }
    var boxPoll by remember { mutableStateOf(0) }
    // Disposal also runs when relay changes, closing the previous relay before the new one is
    // used.
    DisposableEffect(relay) { onDispose { relay.close() } }

    // Turns a sign-in failure into the text shown to the user.
    fun loginMessage(e: Throwable): String = when (e) {
        is AuthError.UnauthorisedPubkey -> "The rescue relay does not accept this key (${e.pubkey.take(12)}…)."
        is AuthError.Rejected -> "The rescue relay refused the sign-in: ${e.reason}"
        else -> e.message ?: "Could not sign in to the rescue relay."
    }

    /** Signs in to the relay unless a sign-in is already running; a failure is kept in [signInProblem]. */
    fun signIn() {
        // A second call while one is running does nothing.
        if (signingIn) return
        signingIn = true
        signInProblem = null

        scope.launch {
            runCatching {
                relay.signIn()
            }.onFailure { e ->
                signInProblem = loginMessage(e)
            }
            // Runs after success or a caught failure, so sign-in can be tried again.
            signingIn = false
        }
    }
}
