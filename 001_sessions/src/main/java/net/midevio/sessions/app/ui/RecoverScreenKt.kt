/*
 * Drives the manual recovery screen: a typed recovery key or a YubiKey unwrap yields an identity,
 * and both paths hand it to openWith along with the embedded data, verify key, HTTP client and
 * base. State lives in MutableState holders passed in by the caller and is read or written through
 * small getter and setter helpers, so the composables and the background coroutine share the same
 * problem, self-test, busy and progress values. The typed key is parsed with Recover.identityFrom
 * first, and the fixed test identity only runs a local self-test. manualCard renders the warning,
 * the key entry row and one status slot chosen from those values.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.Disposability
import net.midevio.sessions.app.recover.Recover
import net.midevio.sessions.app.recover.YubiKeyUnlock
import okhttp3.OkHttpClient

/**
 * Handles a typed key, ending in exactly one of three outcomes: a problem message, a self-test
 * result, or a hand-off to openWith.
 */
private fun open(
    typedDelegate: MutableState<String>,
    problemDelegate: MutableState<String>,
    selfTestDelegate: MutableState<String>,
    device: String,
    scope: CoroutineScope,
    busyDelegate: MutableState<Boolean>,
    embedded: Pair<ByteArray, ByteArray>,
    verifyKey: String,
    docDelegate: MutableState<Recover.Doc>,
    snapshotLineDelegate: MutableState<String>,
    fetchedLineDelegate: MutableState<String>,
    http: OkHttpClient,
    base: String,
) {
    // A null result means the text did not parse as an identity, so nothing is opened.
    val identity = Recover.identityFrom(typedText(typedDelegate))
    if (identity == null) {
        setProblem(
            problemDelegate,
            "That is not the recovery key. The first line of the paper recovery sheet starts AGE-SECRET-KEY-1",
        )
        return
    }
    // The test key only proves this device can decrypt; it never starts a real recovery.
    if (identity == "AGE-SECRET-KEY-1TESTKEYPLACEHOLDER") {
        // Clears any earlier self-test line before the new run, so an old pass message is not left
        // beside a fresh failure.
        setSelfTest(selfTestDelegate, null)
        // Any exception thrown by selfTest becomes the problem text through its message, and the
        // typed key is kept.
        runCatching { Recover.selfTest(identity) }
            .onSuccess {
                // On success the test key is cleared from the field, so the real key can be typed
                // next.
                setTypedText(typedDelegate, "")
                setProblem(problemDelegate, null)
                setSelfTest(
                    selfTestDelegate,
                    "Self-test passed: this $device opened the test file. Now type the real key.",
                )
            }
            .onFailure { setProblem(problemDelegate, it.message) }
        return
    }
    openWith(
        scope, busyDelegate, problemDelegate, selfTestDelegate, embedded, verifyKey,
        docDelegate, snapshotLineDelegate, fetchedLineDelegate, http, base, identity,
    )
}

/**
 * Unwraps an identity from the YubiKey escrow blob in the background, then opens with it exactly
 * as a typed key would.
 */
private fun useYubiKey(
    app: AppHost,
    yubiEscrow: ByteArray?,
    scope: CoroutineScope,
    ykDelegate: MutableState<YubiKeyUnlock.Session?>,
    pinDelegate: MutableState<String>,
    problemDelegate: MutableState<String>,
    selfTestDelegate: MutableState<String>,
    busyDelegate: MutableState<Boolean>,
    embedded: Pair<ByteArray, ByteArray>,
    verifyKey: String,
    docDelegate: MutableState<Recover.Doc>,
    snapshotLineDelegate: MutableState<String>,
    fetchedLineDelegate: MutableState<String>,
    http: OkHttpClient,
    base: String,
) {
    // Without the plugin or the escrow bytes, it returns silently and changes no state.
    val plugin = app.agePluginYubikey ?: return
    val escrow = yubiEscrow ?: return
    // Cancels the previous session before a new one replaces it, so two unwraps do not stay live
    // together.
    yubiKeySession(ykDelegate)?.cancel()
    val s = YubiKeyUnlock.Session()
    // The session is stored before launch, because the identity check below compares against this
    // exact instance.
    setYubiKeySession(ykDelegate, s)
    setPin(pinDelegate, "")
    setProblem(problemDelegate, null)
    setSelfTest(selfTestDelegate, null)
    scope.launch {
        val identity = runCatching {
            // The unwrap runs on the IO dispatcher, and any failure turns into null, which leaves
            // the screen unchanged.
            withContext(Dispatchers.IO) { s.unwrap(plugin, escrow) }
        }.getOrNull()
        // A newer session may have replaced this one while the key was being unwrapped.
        if (identity != null && yubiKeySession(ykDelegate) === s) {
            openWith(
                scope, busyDelegate, problemDelegate, selfTestDelegate, embedded, verifyKey,
                docDelegate, snapshotLineDelegate, fetchedLineDelegate, http, base, identity,
            )
        }
    }
}

private fun backups(backupsDelegate: State<Disposability.Snapshot>): Disposability.Snapshot =
    backupsDelegate.value

@Composable
private fun RowScope.headerActions(app: AppHost, d: Recover.Doc, startNoteDelegate: MutableState<String>) {
    // The start button is shown only when the host reports that recovery can be started.
    if (app.canStartRecovery) {
        RecoverButton("START RECOVERY", "recover-start") { startRecovery(app, d, startNoteDelegate) }
    }
}

private fun startRecovery(app: AppHost, d: Recover.Doc, startNoteDelegate: MutableState<String>) {
    // When app.startRecovery returns null, the note falls back to a fixed terminal message.
    setStartNote(startNoteDelegate, app.startRecovery(d) ?: "Terminal opened in ~/Recovery")
}

private fun updatePin(pinDelegate: MutableState<String>, value: String) {
    setPin(pinDelegate, value)
}

/**
 * Lays out the manual path, with the key field and trailing actions built by helpers that share
 * the same state holders.
 */
@Composable
private fun ColumnScope.manualCard(
    keyFocus: FocusRequester,
    typedDelegate: MutableState<String>,
    problemDelegate: MutableState<String>,
    device: String,
    scope: CoroutineScope,
    embedded: Pair<ByteArray, ByteArray>,
    verifyKey: String,
    http: OkHttpClient,
    base: String,
    busyDelegate: MutableState<Boolean>,
    selfTestDelegate: MutableState<String>,
    docDelegate: MutableState<Recover.Doc>,
    snapshotLineDelegate: MutableState<String>,
    fetchedLineDelegate: MutableState<String>,
) {
    Text(
        "Only use this if rebuilding from the restore stick has failed.",
        Modifier.testTag("recover-manual-warning"),
        color = Seq1.amber300,
        style = mono(12, FontWeight.Bold),
    )
    Text(
        "This opens a step-by-step guide to rebuilding the server by hand, for someone experienced or for Claude on the Mac. It needs the paper recovery sheet: type its first line, which starts AGE-SECRET-KEY-1.",
        color = Seq1.display(0.7f),
        style = mono(11),
    )
    RecoverActionRow(
        text = { actionRowContent(keyFocus, typedDelegate, problemDelegate, this) },
    ) {
        actionRowTrailing(
            device, scope, embedded, verifyKey, http, base, busyDelegate, typedDelegate,
            problemDelegate, selfTestDelegate, docDelegate, snapshotLineDelegate, fetchedLineDelegate,
        )
    }
    // Both values are read on each recomposition, so any change made by open or the coroutine
    // updates the slot.
    val p = problem(problemDelegate)
    val st = selfTest(selfTestDelegate)
    // Only one status shows: a problem first, then a self-test result, then progress.
    if (p != null) {
        StatusSlot(p, "recover-problem", Seq1.amber300)
    } else if (st != null) {
        StatusSlot(st, "recover-selftest", Seq1.teal)
    } else if (busy(busyDelegate)) {
        // While busy, the snapshot and fetched lines feed the status line, and its other two
        // fields are null.
        StatusSlot(
            statusLine(RecoverStatus(snapshotLine(snapshotLineDelegate), fetchedLine(fetchedLineDelegate), null, null)),
            "recover-status",
        )
    } else {
        // When there is no problem, self-test result or busy state, this explanatory line is shown
        // instead.
        StatusSlot("Works with the server down. The key is used once and never saved.", "recover-explain")
    }
}
