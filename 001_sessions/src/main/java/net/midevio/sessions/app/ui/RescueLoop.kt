package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import net.midevio.sessions.core.BoxStatus
import net.midevio.sessions.core.RescueE2e
import net.midevio.sessions.core.RescueHost
import net.midevio.sessions.core.RescueRelay

/**
 * The screen's background loop: keep `now` ticking and, every 3 s, refresh the host list (and on
 * every fourth such beat the box status) on [Dispatchers.IO]. Does nothing while a channel is open.
 */
internal suspend fun rescueLoop(
    scope: CoroutineScope,
    relay: RescueRelay,
    open: MutableState<Pair<RescueHost, RescueE2e.Channel>?>,
    now: MutableState<Long>,
    signingIn: MutableState<Boolean>,
    hosts: MutableState<List<RescueHost>>,
    listProblem: MutableState<String?>,
    signInProblem: MutableState<String?>,
    boxPoll: MutableState<Int>,
    box: MutableState<BoxStatus?>,
) {
    // Checked only once; a channel opened later does not stop the loop.
    if (open.value != null) return
    // One miss is retried at the next beat before the unreachable line appears.
    var misses = 0
    while (scope.isActive) {
        now.value = System.currentTimeMillis() / 1000
        // Refresh only when no sign-in is needed and either a session is live or no sign-in is in
        // flight.
        if (!relay.needsSignIn && (relay.signedIn || !signingIn.value)) {
            // Failures are caught so one bad fetch never ends the loop.
            runCatching { withContext(Dispatchers.IO) { loadHosts(relay) } }
                .onSuccess { loaded ->
                    hosts.value = loaded
                    listProblem.value = null
                    misses = 0
                }.onFailure { failure ->
                    if (relay.needsSignIn) {
                        // If the failure leaves the relay needing sign-in, it is reported as a
                        // sign-in problem.
                        signInProblem.value = loginMessage(failure)
                    } else if (++misses >= 2) {
                        // Only after two misses in a row; the message is cut to 120 characters.
                        listProblem.value =
                            "Could not reach relay.example: ${failure.message?.take(120) ?: "no answer"}"
                    }
                }
            // The box status refreshes every fourth beat.
            if (boxPoll.value % 4 == 0) {
                // Failures are ignored, so the last box status stays shown.
                runCatching { withContext(Dispatchers.IO) { loadBoxStatus(relay) } }
                    .onSuccess { box.value = it }
            }
            // Advances only on refreshing beats, so skipped beats don't count towards the fourth.
            boxPoll.value++
        }
        delay(3_000)
    }
}
