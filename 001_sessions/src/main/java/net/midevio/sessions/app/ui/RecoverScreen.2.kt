/*
 * Gates a disaster-recovery screen behind a device unlock, then shows a hub of recovery options, a
 * manual page that opens an encrypted rebuild guide, a handover page, or the opened guide itself.
 * All branching hangs on Compose state: present (the unlock result), page (Hub, Manual or
 * Handover) and doc (the opened guide), checked in that order. The guide is opened either by
 * typing the paper phrase or by unlocking a passphrase escrow with a YubiKey, and both paths go
 * through Recover.tryLoad off the main thread. Leaving the screen clears the typed phrase, PIN,
 * guide and any YubiKey session.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.DisposabilityStore
import net.midevio.sessions.app.recover.Recover
import net.midevio.sessions.app.recover.YubiKeyUnlock
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.SessionsApi
import okhttp3.OkHttpClient

/**
 * Heading and body pairs; each becomes one card on the handover page, in list order.
 */
private val HANDOVER: List<Pair<String, String>> = emptyList()

/**
 * Disaster recovery: a device-unlock gate, then what happened, then the rebuild guide.
 */
@Composable
fun RecoverScreen(
    app: AppHost,
    wide: Boolean,
    onClose: () -> Unit,
    http: OkHttpClient? = app.http,
    base: String? = "https://media.example/dr/",
    verifyKey: String? = "ga2dzlHJZyyOE/bOEz8M4MbzEoFRMwTzflZkn+zY7HM=",
    embedded: Pair<ByteArray, ByteArray>? = remember { Recover.embedded() },
    onCosign: (() -> Unit)? = {},
    cosignWaiting: (suspend () -> Boolean)? = null,
    onRescue: (() -> Unit)? = {},
    stickKey: String? = "ga2dzlHJZyyOE/bOEz8M4MbzEoFRMwTzflZkn+zY7HM=",
    // A passphrase escrow opened by a YubiKey; null when this build has none.
    yubiEscrow: ByteArray? = remember { YubiKeyUnlock.embeddedEscrow() },
    relay: RescueRelay? = remember { RescueRelay(app.http, { app.hostSigner() }) },
) {
    // Launches from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The unlock gate: null = asking, false = declined, true = the page.
    var present by remember { mutableStateOf<Boolean?>(null) }
    var typed by remember { mutableStateOf("") }
    var doc by remember { mutableStateOf<Recover.Doc?>(null) }
    // Starts as "none in this build" when there is no embedded snapshot, else "locked"; the
    // YubiKey load rewrites it through onSnapshot.
    var snapshotLine by remember { mutableStateOf(if (embedded == null) "none in this build" else "locked") }
    // Rewritten through onFetch while the YubiKey load runs.
    var fetchedLine by remember { mutableStateOf("locked") }
    var problem by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var startNote by remember { mutableStateOf<String?>(null) }
    var selfTest by remember { mutableStateOf<String?>(null) }
    // The hub is the landing page once the unlock succeeds.
    var page by remember { mutableStateOf(RecoverPage.Hub) }
    // Used only for the backup status line; any client other than "android" is labelled "Mac".
    val device = if (app.clientName == "android") "phone" else "Mac"
    val keyFocus = remember { FocusRequester() }

    // Put the cursor in the key field when it appears, so typing needs no tap first.
    LaunchedEffect(present, doc, page) {
        // The key field exists only when unlocked, with no guide open, on the manual page.
        // requestFocus can throw while the requester is not yet attached, and that failure is
        // ignored.
        if (present == true && doc == null && page == RecoverPage.Manual) {
            runCatching { keyFocus.requestFocus() }
        }
    }

    // Stays false until the wait below returns true; it is passed to the restore-stick panel as
    // trusted.
    var cosignOffered by remember { mutableStateOf(false) }
    // Remembered so one client lives across recompositions; the token lambda reads app.token()
    // each time it is called.
    val cosignApi = remember {
        SessionsApi(app.apiBase, app.http) { app.token().token }
    }
    // Keyed on present, so the wait starts only after a successful unlock and restarts if the gate
    // changes.
    LaunchedEffect(present) {
        if (present != true) return@LaunchedEffect
        cosignOffered = withContext(Dispatchers.IO) {
            waitForCosign(cosignWaiting, cosignApi)
        }
    }

    // Asks for the device unlock; a failure leaves the gate declined.
    suspend fun ask() {
        // The authenticator's boolean becomes the gate, so a false result and a thrown error both
        // leave it declined.
        runCatching { app.biometricAuth.authenticate("Open recover") }
            .onSuccess { present = it }
            .onFailure { present = false }
    }

    // Runs once on first composition. Retries come from the TRY AGAIN button, which leaves present
    // false until the new result lands.
    LaunchedEffect(Unit) {
        ask()
    }

    // Leaving the screen drops the typed phrase and the opened guide.
    DisposableEffect(Unit) {
        onDispose {
            typed = ""
            doc = null
        }
    }

    // The live YubiKey session, set by tryLoad's onSession while the escrow is being opened, and
    // null otherwise.
    var yk by remember { mutableStateOf<YubiKeyUnlock.Session?>(null) }
    var pin by remember { mutableStateOf("") }
    DisposableEffect(Unit) {
        onDispose {
            // Cancels a pending YubiKey session so it does not outlive the screen.
            yk?.cancel()
            pin = ""
        }
    }

    // Opens the passphrase escrow with the YubiKey, then the guide with that passphrase.
    fun useYubiKey() {
        // Returns silently when the build lacks the plugin or the escrow, matching the condition
        // that shows the YubiKey card.
        val plugin = app.agePluginYubikey ?: return
        val escrow = yubiEscrow ?: return
        // busy is set before launching, so a second tap while a load runs does nothing.
        if (busy) return
        busy = true
        problem = null
        scope.launch {
            try {
                val loaded = withContext(Dispatchers.IO) {
                    // Tries the escrow with the key, reporting the session and status lines
                    // through the callbacks as it goes.
                    Recover.tryLoad(
                        escrow = escrow, plugin = plugin, embedded = embedded,
                        verifyKey = verifyKey, http = http, base = base,
                        onSession = { yk = it },
                        onFetch = { fetchedLine = it },
                        onSnapshot = { snapshotLine = it },
                    )
                }
                // A non-null result switches the header and body to the guide branches.
                if (loaded != null) doc = loaded
                else problem = "That escrow copy could not open. Check the YubiKey and try again."
            } finally {
                // The finally block resets the session, PIN and busy flag even when tryLoad
                // throws, so the card never stays stuck.
                yk = null
                pin = ""
                busy = false
            }
        }
    }

    // A local copy so the smart cast to non-null holds inside the branches below.
    val shownDoc = doc
    // Recomposes whenever the store's snapshot changes, which updates the backup line and its
    // colour.
    val backups by DisposabilityStore.snapshot.collectAsState()
    Column(Modifier.fillMaxSize().background(Seq1.stone900).testTag("recover-screen")) {
        // The header's back target follows the page.
        when {
            // The guide is checked first, so its back target wins over the page. Going back clears
            // only doc and startNote, so the user lands on the page that opened the guide.
            shownDoc != null -> RecoverHeader("REBUILD GUIDE", "Back", "recover-back", {
                doc = null
                startNote = null
            }) {
                RecoverButton("RUN RESTORE", "recover-run-restore") {
                    // The returned note is shown under the status lines unless a problem is set.
                    startNote = app.startRestore(shownDoc)
                }
            }
            // Leaving the manual page drops the typed phrase and any error with it.
            page == RecoverPage.Manual -> RecoverHeader("MANUAL REBUILD", "Back to recover", "recover-manual-back", { page = RecoverPage.Hub
                typed = ""
                problem = null })
            page == RecoverPage.Handover -> RecoverHeader("IF YOU ARE NOT ALEX", "Back to recover", "recover-handover-back", { page = RecoverPage.Hub })
            // The hub has no parent to go back to, so the close stays a close.
            else -> RecoverHeader("RECOVER", "Close recover", "recover-close", onClose)
        }
        Box(
            Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.TopCenter,
        ) {
        // On wide layouts the content is capped at 600dp, and the Box centres it.
        val sheet = if (wide) Modifier.widthIn(max = 600.dp) else Modifier
        val column = sheet.fillMaxSize()
        when {
            // Nothing past the gate renders until present is true, because these two branches come
            // first.
            present == null -> Note("Confirming it is you…")
            present == false -> Column(
                column.padding(24.dp),
                // A cancelled prompt can be retried from here.
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Note("Recover opens with Touch ID or your device unlock.")
                RecoverButton("TRY AGAIN", "recover-retry") {
                    scope.launch { ask() }
                }
            }
            // The YubiKey first, when this build has one, then the paper recovery sheet.
            shownDoc == null && page == RecoverPage.Manual -> Column(
                column.verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Shown only when the build has both the plugin and an escrow.
                if (app.agePluginYubikey != null && yubiEscrow != null) {
                    YubiKeyCard(
                        session = yk,
                        pin = pin,
                        busy = busy,
                        onPinChange = { pin = it },
                        onUnlock = { useYubiKey() },
                        onSubmit = { yk?.pin(pin); pin = "" },
                        onCancel = { yk?.cancel(); yk = null; pin = "" },
                    )
                }
                // The title marks the paper sheet as the alternative when the YubiKey card sits
                // above it.
                RecoverCard(
                    title = if (app.agePluginYubikey != null && yubiEscrow != null) "OR THE PAPER RECOVERY SHEET" else "MANUAL REBUILD GUIDE",
                    testTag = "recover-runbook-card",
                ) {
                        // Each edit clears the old problem. A phrase is tried only once it looks
                        // complete, and only when every character is printable ASCII (space to
                        // tilde).
                        Note("Type the phrase from your printed recovery sheet, or from the card in your wallet. You do not need to remember it.")
                        Field(
                            value = typed,
                            label = "Recovery key",
                            testTag = "recover-key",
                            keyboardType = androidx.compose.ui.text.input.KeyboardType.Ascii,
                            focusRequester = keyFocus,
                            onValueChange = {
                                typed = it
                                problem = null
                                // Only a complete-looking phrase is tried.
                                if (!Recover.escrowShaped(Recover.normalizedPassphrase(it))) return@Field
                                val candidate = Recover.normalizedPassphrase(it)
                                if (!candidate.all { c -> c in ' '..'~' }) {
                                    // Shown instead of trying the load.
                                    problem = "A recovery phrase uses ordinary typed characters only."
                                    return@Field
                                }
                                scope.launch {
                                    // Passes the field's current text with the embedded snapshot.
                                    // A null result leaves the guide closed and sets no problem.
                                    val loaded = withContext(Dispatchers.IO) { Recover.tryLoad(typed, embedded) }
                                    if (loaded != null) doc = loaded
                                }
                            },
                        )
                        // The same test tag is reused on the guide page's problem line.
                        problem?.let {
                            Text(it, modifier = Modifier.testTag("recover-problem"),
                                color = Seq1.amber300, style = mono(10))
                        }
                }
            }
            shownDoc == null && page == RecoverPage.Handover -> Column(
                column.verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 20.dp).testTag("recover-handover-page"),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                for ((head, body) in HANDOVER) {
                    // Builds the tag from the heading: "Who To Call?" is lowercased and its spaces
                    // become dashes, giving "who-to-call?", and then the "?" is dropped, leaving
                    // "recover-handover-who-to-call".
                    val tag = "recover-handover-" + head.lowercase().replace(' ', '-').filter { it.isLetterOrDigit() || it == '-' }
                    RecoverCard(head, tag) { Note(body) }
                }
            }
            // Reached only when a guide is open. The manual and handover branches above require
            // shownDoc to be null.
            shownDoc != null -> Column(column) {
                // Two status lines: which copy opened, and where it came from.
                Column(
                    Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // The label comes from the copy that opened: FETCHED reads "the live copy",
                    // and any other source reads "this app's snapshot".
                    StatusBlock(RecoverStatus(snapshotLine, fetchedLine,
                        if (shownDoc.source == Recover.Source.FETCHED) "the live copy" else "this app's snapshot", null))
                    // A problem wins over the start note; one line, ellipsized.
                    (problem?.let { it to Seq1.amber300 }
                        ?: startNote?.let { it to Seq1.display(0.6f) })?.let { (line, color) ->
                        Text(line,
                            modifier = Modifier.testTag(if (problem != null) "recover-problem" else "recover-start-note"),
                            color = color, style = mono(10), maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(Seq1.display(0.06f)))
                // The guide takes the remaining height, so the status block and divider stay fixed
                // above it.
                Runbook(shownDoc.text, Modifier.weight(1f).fillMaxWidth())
            }
            else -> Column(
                column.verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Built from the backup snapshot and the device label.
                val line = backupLine(backups, device)
                Text(line, modifier = Modifier.testTag("recover-backup-status"),
                    color = backupColour(backups), style = mono(11))

                Text("WHAT'S HAPPENED?",
                    modifier = Modifier.padding(top = 6.dp), color = Seq1.display(0.5f),
                    style = mono(11, FontWeight.Bold, Track.widest))
                RecoverCard(
                    title = "THE SERVER IS STILL HERE BUT NOT WORKING",
                    testTag = "recover-rescue-card",
                    badge = { ngo() },
                ) {
                        Text("Things aren't working and you can't get back in. We can sort it free, any hour.",
                            color = Seq1.display(0.8f), style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
                        // Invokes the callback only if it is non-null.
                        RecoverButton("EMAIL FOR FREE HELP", "recover-rescue") { onRescue?.invoke() }
                }
                // Stays untrusted until the cosign wait above returns true.
                RestoreStickPanel(
                    app,
                    signingKey = stickKey,
                    trusted = cosignOffered,
                    onManualVerify = onCosign,
                    title = "THE SERVER IS LOST, STOLEN OR DEAD",
                    body = "Rebuild everything on a new machine in 4 steps. You need a USB stick, a new server and the YubiKey.",
                )
                // Both panels share the one remembered relay, which was built with the app's HTTP
                // client and host signer.
                NetworkRestorePanel(app, relay)
                RestoreProgressPanel(relay)
                CrucialRestorePanel(app)
                MacVmRestorePanel(app)
                // Only the page changes; the unlock gate stays passed.
                RecoverLink("NOT ALEX? START HERE ›", "recover-handover") { page = RecoverPage.Handover }
                Box(Modifier.fillMaxWidth().padding(top = 10.dp).height(1.dp).background(Seq1.display(0.08f)))
                Column(Modifier.fillMaxWidth().testTag("recover-last-resort"),
                    verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The manual page is the route to both the YubiKey and the paper-phrase
                    // unlock.
                    RecoverLink("IF NEITHER OF THE ABOVE WORKS ›", "recover-last-resort-open") {
                        page = RecoverPage.Manual
                    }
                    // Uses the same plugin-and-escrow check as the YubiKey card, so the hint names
                    // only what this build can use.
                    Text(if (app.agePluginYubikey != null && yubiEscrow != null)
                            "Manual rebuild guide. Needs the YubiKey or the paper recovery sheet."
                        else
                            "Manual rebuild guide. Needs the paper recovery sheet.",
                        color = Seq1.display(0.4f), style = mono(10))
                }
            }
        }
        }
    }
}
