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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost

/** The way in for a key holder: scan the key card QR, sign in with Amber, or type the key. */

@Composable
fun PrincipalSignInScreen(app: AppHost, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Plain remember, not rememberSaveable, so the typed key is kept only in composition memory
    // and is dropped on a configuration change or process death.
    val typed = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    // Holds the key that was not on the list. When it is non-null, the share-key-card block below
    // is shown.
    val notAdded = remember { mutableStateOf<String?>(null) }
    Column(

        Modifier.fillMaxSize().background(Seq1.stone900).testTag("principal-signin"),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        PTopBar("SIGN IN WITH YOUR KEY", "Back to sign-in", "principal-signin-back", onBack)
        // weight(1f) gives the scroll area all the height left under the top bar. The inner column
        // is capped at 560dp and centred on wide screens.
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
                if (app.canScanQr) {
                    // The fast path: aim at the QR on your key card.
                    val onScan = remember(scope, app) {
                        {
                            // A scanned code goes to onScannedKey with the same state holders the
                            // typed path uses. A scan failure reports through the problem text.
                            app.scanQr(
                                { code -> onScannedKey(scope, busy, problem, notAdded, app, typed, code) },
                                { message -> onScanFailed(problem, message) },
                            )
                        }
                    }
                    // Disabled whenever busy is set, as are the Amber and submit buttons.
                    PButton("SCAN KEY CARD QR", "principal-scan", enabled = !isBusy(busy), onClick = onScan)
                }
                // Amber is offered whenever the host provides it.
                app.principalAmber?.let { amber ->
                    val onAmber = remember(scope, app, amber) {
                        { onAmberSignIn(amber, scope, busy, problem, notAdded, app, typed) }
                    }
                    PButton("SIGN IN WITH AMBER", "principal-amber", enabled = !isBusy(busy), onClick = onAmber)
                }
                // The way in of last resort, for a key typed by hand.
                val onTyped = remember { { value: String -> onTypedChanged(typed, problem, value) } }
                PField(
                    typedText(typed),
                    onValueChange = onTyped, hint = "nsec, recovery words or SeedQR digits",
                    tag = "principal-key", singleLine = true,
                )
                // Submit needs a non-blank key and no check in progress, and its label reads
                // CHECKING… while busy. The handler is remembered on scope and app, so
                // recomposition keeps one instance.
                PButton(if (isBusy(busy)) "CHECKING\u2026" else "SIGN IN", "principal-submit",
                    enabled = !isBusy(busy) && typedText(typed).isNotBlank(),
                    onClick = remember(scope, app) { { onSignIn(typed, scope, busy, problem, notAdded, app) } })
                problemText(problem)?.let {
                    Text(it, color = Seq1.amber300, style = mono(12), modifier = Modifier.testTag("principal-problem"))
                }
                // Not on the list: offer to share the key card so the key can be added.
                notAddedText(notAdded)?.let { pk ->
                    val onCopied = remember { { setProblem(problem, "Copied. Paste it into a message to Avery, then sign in again once he has added you.") } }
                    // onCopied needs no remember keys because it only captures the remembered
                    // problem holder. Copying replaces the problem text with the follow-up
                    // instruction.
                    ShareKeyCard(app, pk, onCopied)
                }
            }
        }
    }
}
