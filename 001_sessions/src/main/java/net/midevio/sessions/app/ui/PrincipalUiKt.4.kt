package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.kit.core.AuthError
import net.midevio.kit.core.DeviceKey
import net.midevio.kit.core.NostrSigner
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.PrincipalKey

// ============================================================================
// Shared sign-in: obtain a signer, finish the sign-in on the IO dispatcher,
// and explain any failure.
// ============================================================================

private fun signInWith(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    problem: MutableState<String?>,
    notAddedYet: MutableState<String?>,
    app: AppHost,
    typed: MutableState<String>,
    signer: suspend () -> Pair<NostrSigner, String>,
) {
    // Set before launching so the busy flag and cleared messages show at once, before any
    // suspension.
    busy.value = true
    problem.value = null
    notAddedYet.value = null
    scope.launch {
        // Stays null if the signer itself throws, so a not-registered notice names a key only
        // after one was actually obtained.
        var tried: String? = null
        val result = runCatching {
            val (sig, canonical) = signer()
            tried = sig.pubkey
            // Only the completion runs on IO; state writes below resume on the scope's own
            // dispatcher.
            withContext(Dispatchers.IO) { completeSignIn(app, sig, canonical) }
        }
        result.onFailure { e ->
            problem.value = PrincipalSession.explain(e)
            // Report which key is not registered as a principal.
            if (e is AuthError.Rejected && e.reason == "not_a_principal") {
                notAddedYet.value = tried
            }
        }
        // Clear the typed credential from the field, whether or not sign-in succeeded.
        typed.value = ""
        // Reached on success and failure alike, since runCatching holds every exception thrown
        // above.
        busy.value = false
    }
}

/** Signs in with a key given as text, parsed by `PrincipalKey` into an
 *  in-memory `DeviceKey`. */
private fun fromText(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    problem: MutableState<String?>,
    notAddedYet: MutableState<String?>,
    app: AppHost,
    typed: MutableState<String>,
    text: String,
) = signInWith(scope, busy, problem, notAddedYet, app, typed) {
    val parsed = PrincipalKey.parse(text)
    // The parsed source becomes the canonical string handed on to completeSignIn.
    DeviceKey(parsed.secret) to parsed.source
}

private fun onKeyReceived(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    problem: MutableState<String?>,
    notAddedYet: MutableState<String?>,
    app: AppHost,
    typed: MutableState<String>,
    text: String,
) {
    fromText(scope, busy, problem, notAddedYet, app, typed, text)
}

private fun onKeyError(problem: MutableState<String?>, message: String) {
    problem.value = message
}

private fun onAmberSign(
    amber: suspend () -> Pair<NostrSigner, String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    problem: MutableState<String?>,
    notAddedYet: MutableState<String?>,
    app: AppHost,
    typed: MutableState<String>,
) {
    signInWith(scope, busy, problem, notAddedYet, app, typed) { amber() }
}

private fun onTypedChanged(typed: MutableState<String>, problem: MutableState<String?>, text: String) {
    typed.value = text
    // Editing clears the error text but leaves any not-registered key shown.
    problem.value = null
}

private fun onSubmitTyped(typed: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, problem: MutableState<String?>, notAddedYet: MutableState<String?>, app: AppHost) {
    // The current text is passed by value, so clearing the field afterwards does not affect this
    // attempt.
    fromText(scope, busy, problem, notAddedYet, app, typed, typed.value)
}
