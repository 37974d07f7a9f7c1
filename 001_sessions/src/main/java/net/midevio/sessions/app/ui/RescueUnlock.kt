/*
 * Lets the user unlock a server's encrypted disk from the app, with either a YubiKey or the key
 * from a paper recovery sheet. The terminal session publishes an unlock request that may carry a
 * sealed key. Both paths end in sendWith, which opens that sealed key locally with DiskUnlock.open
 * and submits the result through term.submit. Outcomes reach the caller through onStatus as a
 * message paired with a flag that is true for errors. The remembered state yk, pin and paper is
 * shared between the cards and their handlers.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.DiskUnlock
import net.midevio.sessions.app.recover.Recover
import net.midevio.sessions.app.recover.YubiKeyUnlock
import net.midevio.sessions.core.TerminalSession

/** Boot stage while the server waits for its disk key. */
const val UNLOCK_BOOT = "unlock"

/**
 * The disk-unlock cards: the YubiKey or the paper sheet yields the identity that opens the
 * server's sealed disk key here in the app, and the opened key is then sent to the server.
 */
@Composable
fun DiskUnlockCards(app: AppHost, term: TerminalSession, onStatus: (Pair<String, Boolean>) -> Unit) {
    // Stays null until the server has sent its request; both the card text and sendWith depend on
    // it.
    val request by term.unlockRequest.collectAsState()
    val connected by term.connected.collectAsState()
    val scope = rememberCoroutineScope()
    // Computed once and remembered; when it is null the YubiKey card is hidden and the YubiKey
    // path returns early.
    val escrow = remember { YubiKeyUnlock.embeddedEscrow() }
    // Holds the current YubiKey session. It is replaced on each start and cleared on cancel, so a
    // result from an older session can be recognised and dropped.
    var yk by remember { mutableStateOf<YubiKeyUnlock.Session?>(null) }
    var pin by remember { mutableStateOf("") }
    var paper by remember { mutableStateOf("") }

    // Checks run in order: a request exists, it carries a sealed key, and the key opens. The first
    // check that fails reports an error and returns. Opening runs synchronously on the caller's
    // thread; only the submit is launched in a coroutine.
    fun sendWith(identity: String) {
        val req = request ?: return onStatus("The server has not sent its sealed key yet. Wait a moment, then try again." to true)
        val sealed = req.sealed ?: return onStatus("This server has no sealed key. Type the disk key from the paper sheet in the terminal." to true)
        // Only DiskUnlock.Failure is turned into a status. Any other exception from open is not
        // caught here.
        val key = try { DiskUnlock.open(sealed, identity) } catch (e: DiskUnlock.Failure) {
            return onStatus((e.message ?: "") to true)
        }
        scope.launch {
            // runCatching treats any throwable from submit as failure, so a thrown exception
            // reports the "could not reach" message instead of crashing the scope.
            val ok = runCatching { term.submit(key) }.isSuccess
            onStatus(
                if (ok) "Key sent, end-to-end encrypted. The server checks it and starts; it leaves the list when it has." to false
                else "Could not reach the server. Check it is still connected." to true,
            )
        }
    }

    // Returns silently when the plugin or the escrow is missing. Any running session is cancelled
    // before the new one is stored, and the PIN field is cleared for the new prompt.
    fun useYubiKey() {
        val plugin = app.agePluginYubikey ?: return
        val e = escrow ?: return
        yk?.cancel()
        val session = YubiKeyUnlock.Session().also { yk = it }
        pin = ""
        scope.launch {
            val identity = runCatching {
                // The unlock call runs on the IO dispatcher. Any throwable, cancellation included,
                // becomes null, so nothing is sent and no status is reported.
                withContext(Dispatchers.IO) { session.unlock(plugin, e) }
            }.getOrNull()
            // Only send if this session is still the current one.
            if (identity != null && yk === session) sendWith(identity)
        }
    }

    RecoverCard(title = "DISK UNLOCK", tag = "rescue-unlock") {
        Text(
            when {
                request == null -> "This server's disk is encrypted. Waiting for it to send its sealed key\u2026"
                // Reached only when request is non-null, so this branch means the server sent a
                // request without a sealed key.
                request?.sealed == null -> "This server's disk is encrypted, and it has no sealed key: use the paper sheet's disk key."
                else -> "This server's disk is encrypted and waiting for its key. Open it with your YubiKey below: the key goes to the server end-to-end encrypted. Nothing is typed into the server."
            },
            modifier = Modifier.testTag("rescue-unlock-text"),
            color = Seq1.display(0.7f),
            style = mono(11),
        )
    }

    // The same condition picks the paper card's title at 113, so "OR" appears only when the
    // YubiKey card is shown.
    if (app.agePluginYubikey != null && escrow != null) {
        YubiKeyCard(
            session = yk,
            pin = pin,
            false,
            onPin = { pin = it },
            onStart = { useYubiKey() },
            onSubmit = { yk?.pin(pin); pin = "" },
            onCancel = { yk?.cancel(); yk = null; pin = "" },
        )
    }

    RecoverCard(
        title = if (app.agePluginYubikey != null && escrow != null) "OR THE PAPER RECOVERY SHEET" else "WITH THE PAPER RECOVERY SHEET",
        tag = "rescue-unlock-paper",
    ) {
        // Each edit trims both ends and keeps at most 200 characters. Pasting " AGE-SECRET-KEY-1X
        // " is therefore stored as "AGE-SECRET-KEY-1X", and a typed trailing space is dropped at
        // once.
        RecoverActionRow(text = {
            BasicTextField(
                value = paper,
                onValueChange = { paper = it.trim().take(200) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(RecoverButtonHeight)
                    .tracksTextFocus()
                    .border(1.dp, Seq1.display(0.18f), RecoverButtonShape)
                    .padding(horizontal = 12.dp, vertical = 11.dp)
                    .testTag("rescue-unlock-paper-field")
                    .semantics { contentDescription = "Recovery key" },
                textStyle = mono(12).copy(color = Seq1.display(0.9f)),
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = {}),
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                cursorBrush = SolidColor(Seq1.teal),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The hint is drawn only while the field is empty; inner() comes after it
                        // so the typed text sits on top.
                        if (paper.isEmpty()) {
                            Text(
                                "AGE-SECRET-KEY-1\u2026 (first line of the sheet)",
                                color = Seq1.display(0.25f),
                                style = mono(12),
                            )
                        }
                        inner()
                    }
                },
            )
        }, button = {
            RecoverButton("UNLOCK", "rescue-unlock-paper-go", enabled = paper.isNotBlank() && connected == true) {
                // Enabled only when the field is non-blank and connected is exactly true; null
                // counts as not connected. The field is cleared before the parse result is
                // checked, so input that is not a key is wiped too.
                val identity = Recover.identityFrom(paper)
                paper = ""
                if (identity == null) onStatus("That is not the recovery key. The first line of the paper sheet starts AGE-SECRET-KEY-1" to true)
                else sendWith(identity)
            }
        })
    }
}
