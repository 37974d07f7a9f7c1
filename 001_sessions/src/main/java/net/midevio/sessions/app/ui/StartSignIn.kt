/*
 * Starts the relay sign-in by passing the scope, both sign-in state holders and the relay
 * unchanged to signIn.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.midevio.sessions.core.RescueRelay

/** Begin the relay sign-in. */
internal fun startSignIn(
    scope: CoroutineScope,
    signingIn: MutableState<Boolean>,
    signInProblem: MutableState<String?>,
    relay: RescueRelay,
) {
    // Nothing is checked or reset here before handing off.
    signIn(scope, signingIn, signInProblem, relay)
}
