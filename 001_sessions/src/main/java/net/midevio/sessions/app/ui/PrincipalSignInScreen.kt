/*
 * Builds a sign-in screen where a key holder proves who they are with a key from a scanned QR
 * code, a signer supplied by the host, or typed text. The composable keeps four pieces of
 * remembered state: typed text, a busy flag, a problem message and a not-added public key. It
 * hands that state to small top-level handlers rather than capturing it in closures. Every path
 * ends in signInWith, which launches a coroutine on the composition's scope, gets a signer,
 * finishes the sign-in on the IO dispatcher and writes the outcome back into the shared state,
 * which recomposes the screen.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.kit.core.AuthError
import net.midevio.kit.core.DeviceKey
import net.midevio.kit.core.NostrSigner
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.PrincipalKey

/** The way in for a key holder: scan the key card QR, sign in with Amber, or type the key. */

@Composable
fun PrincipalSignInScreen(app: AppHost, onBack: () -> Unit) {
    // The scope is tied to the composition, so a sign-in still running when the screen leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    val typed = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    // Holds the public key that was rejected as not a principal; while it is non-null, the share
    // card below is shown for that key.
    val notAdded = remember { mutableStateOf<String?>(null) }
    Column(

        Modifier.fillMaxSize().background(Seq1.stone900).testTag("principal-signin"),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        PTopBar("SIGN IN WITH YOUR KEY", "Back to sign-in", "principal-signin-back", onBack)
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopCenter) {
            Column(
                Modifier.widthIn(max = 560.dp).fillMaxWidth()
                    .verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "For someone Avery has given access to. Use the key he gave you: the QR on your key card, or the words or nsec printed on it.",
                    color = Seq1.display(0.85f), style = mono(12),
                )
                Text(
                    "Your key stays on this device, in memory, until you sign out. It is never sent anywhere; the app only uses it to prove who you are.",
                    color = Seq1.display(0.5f), style = mono(11),
                )
                // The scan button only appears when the host reports a scanner, so scanQr is never
                // called otherwise.
                if (app.canScanQr) {
                    // The fast path: aim at the QR on your key card.
                    val onScan = remember(scope, app) {
                        {
                            // A scanned code goes through the same text parsing as a typed key; a
                            // scanner error is shown as given, without passing through
                            // PrincipalSession.explain.
                            app.scanQr(
                                { code -> onKeyReceived(scope, busy, problem, notAdded, app, typed, code) },
                                { message -> onKeyError(problem, message) },
                            )
                        }
                    }
                    // Every action button is disabled while busy is true, so at most one sign-in
                    // from this screen runs at a time.
                    PButton("SCAN KEY CARD QR", "principal-scan", enabled = !busy.value, onClick = onScan)
                }
                // Amber is offered whenever the host provides it.
                app.principalAmber?.let { amber ->
                    val onAmber = remember(scope, app, amber) {
                        { onAmberSign({ principalAmberPair(amber) }, scope, busy, problem, notAdded, app, typed) }
                    }
                    PButton("SIGN IN WITH AMBER", "principal-amber", enabled = !busy.value, onClick = onAmber)
                }
                // The way in of last resort, for a key typed by hand.
                val onTyped = remember { { value: String -> onTypedChanged(typed, problem, value) } }
                PField(
                    typed.value,
                    onChange = onTyped, hint = "nsec, recovery words or SeedQR digits",
                    tag = "principal-key", single = true,
                )
                // Submit also needs non-blank text, so input of only spaces such as "  " leaves it
                // disabled.
                PButton(if (busy.value) "CHECKING\u2026" else "SIGN IN", "principal-submit",
                    enabled = !busy.value && typed.value.isNotBlank(),
                    onClick = remember(scope, app) { { onSubmitTyped(typed, scope, busy, problem, notAdded, app) } })
                // The problem line also serves as a status line: the share card's copied
                // confirmation is written here, and any edit in the field clears it.
                problem.value?.let {
                    Text(it, color = Seq1.amber300, style = mono(12), modifier = Modifier.testTag("principal-problem"))
                }
                // Not on the list: offer to share the key card so the key can be added.
                notAdded.value?.let { pk ->
                    val onCopied = remember { { problem.value = "Copied. Paste it into a message to Avery, then sign in again once he has added you." } }
                    ShareKeyCard(app, pk, onCopied)
                }
            }
        }
    }
}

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
    // These writes happen before the coroutine starts, so the buttons disable and old messages and
    // the share card disappear on the same recomposition as the click.
    busy.value = true
    problem.value = null
    notAddedYet.value = null
    scope.launch {
        // Stays null if signer() throws, so a failure before any signer exists cannot mark a key
        // as not added.
        var tried: String? = null
        // runCatching wraps both getting the signer and the sign-in, so parse errors, signer
        // errors and server rejections all reach the same onFailure branch.
        val result = runCatching {
            val (sig, canonical) = signer()
            tried = sig.pubkey
            // Only the sign-in call moves to the IO dispatcher; the signer lambda runs on the
            // scope's own dispatcher.
            withContext(Dispatchers.IO) { signInPrincipal(app, sig, canonical) }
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
        // Reset last, after the outcome is recorded, so the buttons re-enable only once problem
        // and notAddedYet hold their final values.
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
    // Parsing happens inside the signer lambda, so a malformed key throws within signInWith's
    // runCatching and is explained like any other failure; the parsed source is passed on as the
    // canonical string.
    val parsed = PrincipalKey.parse(text)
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
    // Scanned text takes exactly the same path as typed text.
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
    // The host signer is wrapped so that its pairing runs inside signInWith, where its failures
    // are caught and explained.
    signInWith(scope, busy, problem, notAddedYet, app, typed) { amber() }
}

/**
 * Clearing problem on every keystroke removes an old error as soon as the user starts correcting
 * the key.
 */
private fun onTypedChanged(typed: MutableState<String>, problem: MutableState<String?>, text: String) {
    typed.value = text
    problem.value = null
}

/**
 * Reads typed.value at click time rather than a captured copy, so the remembered click handler
 * always submits the current text.
 */
private fun onSubmitTyped(typed: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, problem: MutableState<String?>, notAddedYet: MutableState<String?>, app: AppHost) {
    fromText(scope, busy, problem, notAddedYet, app, typed, typed.value)
}
