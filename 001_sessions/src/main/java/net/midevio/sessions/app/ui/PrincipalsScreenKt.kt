package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.SessionsApi

object PrincipalsScreenKt {
    // Signs each draft in turn through the host's signer, submits it, then reloads and reports the outcome.
    private fun PersonSheetSign(
        scope: CoroutineScope,
        line: MutableState<String>,
        busy: MutableState<Boolean>,
        lineColour: MutableState<Color>,
        onReload: suspend () -> Unit,
        app: AppHost,
        api: SessionsApi,
        drafts: List<JsonObject>,
        doneText: String,
        after: () -> Unit = {},
    ) {
        // An empty list returns before busy is set, so no coroutine starts.
        if (drafts.isEmpty()) {
            PersonSheetLambda20(line, "Nothing to save.")
            return
        }
        PersonSheetLambda17(busy, true)
        PersonSheetLambda23(lineColour, Seq1.display(0.5f))
        scope.launch {
            // runCatching stops at the first draft that fails, but drafts before it stay
            // submitted. The failure is reported, not rethrown.
            val result = runCatching {
                // The counter is 1-based: with three drafts, the first pass shows "step 1 of 3".
                drafts.forEachIndexed { i, d ->
                    PersonSheetLambda20(
                        line,
                        if (drafts.size == 1) "Waiting for your signer\u2026"
                        else "Waiting for your signer (step " + (i + 1) + " of " + drafts.size + ")\u2026"
                    )
                    // Building and submitting run on IO, while signing runs on the launching
                    // scope's own dispatcher.
                    val unsigned = withContext(Dispatchers.IO) { api.buildUnsigned(d) }
                    val signed = app.signEvent(unsigned)
                    withContext(Dispatchers.IO) { api.submitSigned(signed) }
                }
            }
            // The reload runs whether or not every draft succeeded, so any drafts submitted before
            // a failure still show. Busy is cleared only after the reload finishes.
            onReload()
            PersonSheetLambda17(busy, false)
            result.onSuccess {
                PersonSheetLambda20(line, doneText)
                PersonSheetLambda23(lineColour, Seq1.teal)
                // The after callback runs only when every draft was submitted.
                after()
            }.onFailure {
                PersonSheetLambda20(line, "Not saved: " + (it.message ?: "no answer"))
                PersonSheetLambda23(lineColour, Seq1.amber300)
            }
        }
    }

    @Composable
    private fun PersonSheetBlock(npub: MutableState<String>, app: AppHost, name: MutableState<String>, line: MutableState<String>, lineColour: MutableState<Color>, TextCol: ColumnScope) {
        Text(text = "Their PUBLIC key (npub). They keep their own private key; you never see it.", style = mono(11), color = Seq1.display(0.55f))
        val valueNpub = PersonSheetLambda1(npub)
        // Keyed on the npub state object, so the lambda is rebuilt only when that object changes.
        val onValueChangeNpub: (String) -> Unit = remember(npub) { { it: String -> PersonSheetLambda37Npub(npub, it) } }
        PField(valueNpub, onValueChangeNpub, "npub1\u2026", "principals-add-npub")
        if (app.canScanQr) {
            val onScan: () -> Unit = remember(app, npub) { { app.scanQr({ PersonSheetLambda37ScanNpub(npub, it) }, { PersonSheetLambda37ScanLine(line, lineColour, it) }) } }
            RecoverLink("SCAN THEIR KEY QR", "principals-add-scan", onScan)
        }
        val valueName = PersonSheetLambda4(name)
        val onValueChangeName: (String) -> Unit = remember(name) { { it: String -> PersonSheetLambda37Name(name, it) } }
        PField(valueName, onValueChangeName, "Name, e.g. Developer: BoldThings 1", "principals-add-label")
    }
}
