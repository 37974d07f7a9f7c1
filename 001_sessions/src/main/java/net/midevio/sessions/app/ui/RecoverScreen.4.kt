/*
 * Drives a multi-page recovery flow in which every step that changes state first re-asks the host
 * to confirm presence through ask(). openWith opens the snapshot shipped with the build, then
 * fetches the latest guide on the IO dispatcher and shows whichever is newer. The source labels,
 * busy flag, problem text and self-test result it fills in are read by the PICTURE and EXCHANGE
 * pages. A modal dialog at the end, guarded by `done`, runs the card-write handoff and returns the
 * flow to START once its receipt checks out.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.Recover
import net.midevio.sessions.app.recover.YubiKeyUnlock
import okhttp3.OkHttpClient

@Composable
fun RecoverScreen(
    app: AppHost,
    embedded: Pair<ByteArray, ByteArray>?,
    verifyKey: String,
    http: OkHttpClient,
    base: String,
    identity: String,
) {
    // `embedded` is the snapshot shipped with this build, if any.
    var page by remember { mutableStateOf(RecoverPage.START) }
    var startNote by remember { mutableStateOf("") }
    var selfTest by remember { mutableStateOf<String?>(null) }
    var present by remember { mutableStateOf<Boolean?>(null) }   // null=asking, true=present, false=refused
    var typed by remember { mutableStateOf("") }
    var doc by remember { mutableStateOf<Recover.Doc?>(null) }
    var snapshotLine by remember { mutableStateOf("opening") }
    var fetchedLine by remember { mutableStateOf("checking\u2026") }
    var busy by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Unlike the other state here, this flag is saveable, so a cosign offer already shown stays
    // shown across configuration changes.
    var cosignOffered by rememberSaveable { mutableStateOf(false) }

    /** Clears the presence state, then asks the host to confirm presence again. */
    suspend fun ask() {
        // Resetting to null first means nothing can read the earlier answer while the new prompt
        // is pending; if confirmPresence throws, the value stays null rather than true.
        present = null
        present = app.confirmPresence("Open SEQ1 Recover")
    }

    // Drop the typed secret and the opened guide when this screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            typed = ""
            doc = null
        }
    }

    // The PIN and the key session live only as long as this screen is composed.
    var pin by remember { mutableStateOf("") }
    var yk by remember { mutableStateOf<YubiKeyUnlock.Session?>(null) }
    // Keyed on `file`, so the PIN and key session are also dropped when `file` changes, not only
    // when the screen leaves composition.
    DisposableEffect(file) { onDispose { pin = ""; yk = null } }
    /** Opens the shipped snapshot, then fetches the latest guide on IO and
     *  adopts it when it is newer than the one shown. */
    fun openWith(identity: String) {
        // Setting busy disables every button gated on !busy until the launched work below
        // finishes; clearing problem and selfTest keeps a previous run's messages from lingering.
        busy = true; problem = null; selfTest = null
        scope.launch {
            // (1) The shipped snapshot first, when this build has one.
            var shown: Recover.Doc? = null
            // The snapshot is verified against verifyKey like the fetched copy; a failure here
            // only marks the snapshot unreadable and keeps its message, and the fetch still runs.
            if (embedded != null) runCatching {
                Recover.open(embedded.first, embedded.second, identity, Recover.Source.SNAPSHOT, verifyKey)
            }
                .onSuccess { d ->
                    shown = d; doc = d
                    snapshotLine = Recover.label(d.generated)
                }
                .onFailure { e -> snapshotLine = "unreadable"; problem = e.message }

            // (2) Then the fetched copy, adopted only when it is newer than the one shown.
            fetchedLine = "checking…"
            // Only the fetch runs on IO; the state writes in the callbacks below happen back on
            // the composition scope.
            runCatching { withContext(Dispatchers.IO) { fetchLatest(http, base, identity, verifyKey) } }
                .onSuccess { f ->
                    fetchedLine = Recover.label(f.generated)
                    // With no snapshot shown, `shown` is null, so isNewer decides whether a
                    // fetched copy can stand alone; a newer copy also clears any snapshot error.
                    if (Recover.isNewer(f, shown)) { shown = f; doc = f; problem = null }
                }
                .onFailure { e ->
                    fetchedLine = if (e is Recover.Failure) "refused" else "not reached"
                    // Say why only when nothing else could speak for the guide
                    if (shown == null) problem =
                        if (e is Recover.Failure) e.message
                        else "Could not reach media.vault.example, and this build has no usable snapshot"
                    else if (e is Recover.Failure && e.message?.startsWith("SIGNATURE") == true) problem = e.message
                }
            // Covers runs where no guide was adopted and no step left a message, for example a
            // Failure with a null message.
            if (shown == null && problem == null) problem = "No rebuild guide available"
            busy = false
        }
    }
    /** Loads the start note, then opens the guide. */
    suspend fun open() {
        // openWith only launches its work and returns, so the caller continues while the guide is
        // still loading.
        startNote = startNote()
        openWith(identity)
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Ink).padding(32.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("SEQ1  ·  REBUILD GUIDE", style = Mono.copy(fontSize = 12.sp, letterSpacing = 4.sp, color = Sigil))
        when (page) {
            RecoverPage.START -> {
                Text("Keep this screen. This guide gets you back to zero.", color = Bone)
                Text("It needs only your setup printout, a blank card, and a setup torch.", color = Gray)
                Text(startNote, style = Mono.copy(fontSize = 10.sp, color = Gray))
                // The click runs in order: presence prompt, start note, guide opening, self-test,
                // then the switch to PICTURE. Because opening returns early, PICTURE first appears
                // with busy still true.
                FilledTonalButton(
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 78.dp),
                    onClick = { scope.launch { ask(); open(); selfTest = selfTest(file, identity, verifyKey); page = RecoverPage.PICTURE } },
                ) { Text(if (busy) "Opening…" else "Open SEQ1 Recover") }
            }
            RecoverPage.GUIDE -> {
                // The fix button is drawn only once a guide has been opened; the notes and cosign
                // controls below show either way.
                doc?.let { value ->
                    Pad(value.quick)
                    Button(
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 78.dp),
                        onClick = {
                            scope.launch {
                                ask()
                                // The fix rewrites the checklist file, so it runs only with presence confirmed.
                                if (present == true && doc != null) {
                                    runCatching { remediate(value, file) }
                                        .onSuccess { fixMessage.value = value.fix; page = RecoverPage.FIX }
                                        .onFailure { fixMessage.value = null; page = RecoverPage.FIX }
                                }
                            }
                        },
                    ) { Text(if (busy) "Working…" else if (value.fix.isNullOrBlank()) "Open Erasure" else "Open Erasure and apply the fix") }
                }
                Text("Other phones and cards affected by this guide may also need updating.", color = Gray, fontSize = 12.sp)
                // Shows the offer once the button below has set the flag.
                OfferCosign(cosignOffered)
                Button(
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 78.dp),
                    onClick = {
                        scope.launch {
                            // The flag is set after the presence prompt returns.
                            ask(); cosignOffered = true
                        }
                    },
                ) { Text("Show a cosign offer") }
                // Optional check of a typed key against the shipped snapshot.
                var prove by remember { mutableStateOf(false) }
                // These three are remembered inside the GUIDE branch, so the prove panel and its
                // typed key reset whenever another page replaces GUIDE.
                var proveKey by remember { mutableStateOf("") }
                var proving by remember { mutableStateOf(false) }
                OfferProve(
                    open = prove,
                    onOpen = { prove = !prove },
                    key = proveKey,
                    onKey = { proveKey = it },
                    working = proving,
                    onProve = {
                        scope.launch {
                            proving = true
                            problem = null
                            // The typed key is checked against the shipped snapshot; success text
                            // or the failure message ends up in proofLine, and proving is cleared
                            // on both paths.
                            proveTyped(embedded, file, identity, verifyKey, proveKey)
                                .onSuccess { proofLine.value = it }
                                .onFailure { proofLine.value = "Could not check: ${it.message}" }
                            proving = false
                        }
                    },
                )
            }
            // The health value is read from file.state() each time this page recomposes.
            RecoverPage.FIX -> FixPage(
                setupPath = file.name,
                syncPath = "media.vault.example",
                health = file.state(),
                onGuide = { page = RecoverPage.GUIDE },
            )
            // onUnlock, here and on IDENTITY, derives the key session from the current PIN only
            // after a fresh presence prompt returns true.
            RecoverPage.EXCHANGE -> Exchange(
                doc = doc,
                snapshotLine = snapshotLine,
                fetchedLine = fetchedLine,
                identity = identity,
                busy = busy,
                problem = problem,
                selfTest = selfTest,
                file = file,
                typed = typed,
                yk = yk,
                cosignOffered = cosignOffered,
                onCosignOffered = { cosignOffered = true },
                onTyped = { typed = it },
                onYk = { yk = it },
                onUnlock = { scope.launch { ask(); if (present == true) yk = proveSequenceKey(file, identity, pin) } },
                onCaptured = { onCaptured(it) },
            )
            // onPresenceExpired sets presence to false, so a later step that checks for true waits
            // for the next ask().
            RecoverPage.IDENTITY -> Identity(
                doc = doc,
                file = file,
                identity = identity,
                verifyKey = verifyKey,
                embedded = embedded,
                present = present,
                pin = pin,
                onSelfTest = { selfTest = it },
                onPin = { pin = it },
                onUnlock = { scope.launch { ask(); if (present == true) yk = proveSequenceKey(file, identity, pin) } },
                onPresenceExpired = { present = false },
                onOpenFail = { openFail.value = it },
                onEntry = { entry = it },
                // The guide version this run actually opened.
                onGuideVersion = { opened.value = it },
            )
            // onRefresh reruns the whole opening, snapshot first and then fetch, rather than
            // fetching alone.
            RecoverPage.PICTURE -> Picture(
                doc = doc,
                snapshotLine = snapshotLine,
                fetchedLine = fetchedLine,
                identity = identity,
                embedded = embedded,
                busy = busy,
                problem = problem,
                selfTest = selfTest,
                onRefresh = { openWith(identity) },
                onOpenIdentity = { page = RecoverPage.IDENTITY },
            )
            // ReSeal shares the presence, openFail and entry callbacks with IDENTITY, so either
            // page can record the entry that the closing dialog later uses.
            RecoverPage.RE_SEAL -> ReSeal(
                doc = doc,
                file = file,
                embedded = embedded,
                onPresenceExpired = { present = false },
                onOpenFail = { openFail.value = it },
                onEntry = { entry = it },
                onOpenPicture = { page = RecoverPage.PICTURE },
            )
        }
    }
    // Closing step, shown once the card write can start.
    if (done) {
        // The empty dismiss handler means back presses and outside taps do not close this dialog;
        // only a verified receipt below clears done.
        androidx.compose.ui.window.Dialog(onDismissRequest = {}) {
            Column(
                Modifier.fillMaxWidth().background(Ink).padding(28.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text("Re-added as $doneId.", style = Mono.copy(fontSize = 16.sp, color = Bone))
                Text(
                    "Your printed identity block already contains this credential ID. Touch your key to authenticate - nerem writes the new pointer straight into your SEQ1 card and shows you exactly what it changed.",
                    color = Bone,
                )
                Button(
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 78.dp),
                    onClick = {
                        scope.launch {
                            // Each step must pass for the dialog to close: the client must report
                            // ready for TX_DEEPLINK, then the receipt it returns must pass
                            // Regnant.receiptLanded against the stored entry's envelope and TAG.
                            busy = true; problem = null
                            runCatching {
                                if (!org.linguafranca.seq1.client.onPresent(org.linguafranca.seq1.client.TX_DEEPLINK)) error("nerem is not ready")
                                val receipt = org.linguafranca.seq1.client.onReceipt()
                                // check throws IllegalStateException with this message, so a
                                // missing or invalid receipt reaches problem through onFailure
                                // instead of closing the dialog.
                                check(Regnant.receiptLanded(receipt, entry!!.envelope, TAG)) {
                                    "nerem wrote no valid receipt - nothing changed"
                                }
                            }
                                .onSuccess { done = false; page = RecoverPage.START }
                                .onFailure { e -> problem = e.message }
                            // Runs after both outcomes, so the button becomes usable again whether
                            // the write landed or failed.
                            busy = false
                        }
                    },
                ) { Text(if (busy) "Opening nerem…" else "NEXT - write your SEQ1 card") }
                // The same problem text feeds the pages behind the dialog, so a failure shown here
                // also remains visible there after a later success.
                if (problem != null) Text(problem!!, color = Sigil)
            }
        }
    }
}
