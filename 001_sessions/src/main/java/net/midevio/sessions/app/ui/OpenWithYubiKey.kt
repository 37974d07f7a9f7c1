/*
 * Builds the Compose card that opens a YubiKey-sealed request and reports it back. OpenWithYubiKey
 * picks one of three paths: with no plugin and no port it only shows a notice, with a port it
 * defers to OpenWithPiv, and with a plugin it drives a YubiKeyUnlock.Session whose state flow
 * decides which controls appear. startYubiKey creates that session and runs openAndSignWithYubiKey
 * off the main thread, and submitPin later passes the typed PIN to the session once it is in
 * EnterPin. startPiv instead fetches and checks the ciphertext, opens it through YubiKeyOpener,
 * hashes and zeroes the plaintext, then reports through signWithPiv. Per-request state is
 * remembered under r.id, so switching to another request starts from an empty PIN, no tries count
 * and no failure.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.recover.YubiKeyUnlock
import net.midevio.sessions.app.sign.YubiKeyOpener
import net.midevio.sessions.app.sign.YubiKeyPort
import net.midevio.sessions.app.sign.YubiKeySigner
import net.midevio.sessions.core.OpenFile
import net.midevio.sessions.core.Piv
import net.midevio.sessions.core.SignRequest
import net.midevio.sessions.core.SignStatement

/** Fetches a request's age ciphertext by request id. */
internal typealias CtFetcher = suspend (String) -> ByteArray

/** Reports an opened file: request id, plaintext SHA-256, the key's serial, the device. */
internal typealias SignReporter = suspend (String, String, Long, String) -> SignRequest

/** The open card for a YubiKey-sealed file. With a plugin, an unlock
 *  session takes the PIN and the touch; without one, a PIV port opens the
 *  file here, and with neither the device cannot open it. Only a hash of
 *  the opened file is sent. */
@Composable
fun OpenWithYubiKey(
    r: SignRequest,
    plugin: (() -> Process)?,
    port: YubiKeyPort?,
    keyIn: Boolean,
    fetch: CtFetcher,
    report: SignReporter,
    onDone: (SignRequest) -> Unit,
) {
    // The plugin takes precedence, so a port is used only when no plugin is given.
    if (plugin == null) {
        if (port != null) {
            // keyIn is passed through so the PIV card can keep the PIN row hidden until the key is
            // present.
            OpenWithPiv(r, port, keyIn, fetch, report, onDone)
        } else {
            Text(
                "This device cannot use a YubiKey. Open this in Harbor " +
                    "Desk on the Mac or the phone with the " +
                    "YubiKey plugged in.",
                modifier = Modifier.testTag("open-mac-only"),
                color = Seq1.amber300,
                style = mono(11),
            )
        }
        // Returning here means the session UI below is only built when plugin is non-null, which
        // lets startYubiKey take it as a non-null function.
        return
    }
    val scope = rememberCoroutineScope()
    // Keyed on r.id, these survive recomposition for the same request but reset when the card is
    // shown for a different request.
    val session = remember(r.id) { mutableStateOf<YubiKeyUnlock.Session?>(null) }
    val pin = remember(r.id) { mutableStateOf("") }
    val tries = remember(r.id) { mutableStateOf<Int?>(null) }
    val sending = remember(r.id) { mutableStateOf(false) }
    val failure = remember(r.id) { mutableStateOf<String?>(null) }
    // When startYubiKey stores a new session, this read changes on the next composition and the
    // card begins collecting that session's own state flow.
    val s = session.value
    // Until a session is started, an idle flow stands in for its state.
    val state = (s?.state
        ?: remember { MutableStateFlow<YubiKeyUnlock.State>(YubiKeyUnlock.State.Idle) })
        .collectAsState()
    // The requester is not keyed on r.id; the same one is attached to the PIN field whenever it is
    // shown.
    val pinFocus = remember { FocusRequester() }
    // Runs again on every state change. A throw from requestFocus is swallowed so a focus attempt
    // that cannot land does not break the effect.
    LaunchedEffect(state.value) {
        if (state.value is YubiKeyUnlock.State.EnterPin) {
            runCatching { pinFocus.requestFocus() }
        }
        // A failed attempt that reports the tries left feeds the last-try warning.
        (state.value as? YubiKeyUnlock.State.Failed)?.triesLeft?.let { tries.value = it }
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A null warning shows nothing, so the line stays hidden until a tries count has been
        // recorded.
        OpenCardRules.lastTryWarning(tries.value)?.let {
            Text(
                it,
                modifier = Modifier.testTag("open-last-try"),
                color = Seq1.amber300,
                style = mono(11, FontWeight.Bold),
            )
        }
        when {
            // EnterPin is checked first, so the broader busy branch below never sees that state.
            state.value is YubiKeyUnlock.State.EnterPin -> run {
                // Read once per composition; it feeds both the field value and the OPEN button's
                // enabled check.
                val typed = pin.value
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .weight(1f)
                            .heightIn(min = 40.dp)
                            .border(1.dp, Seq1.display(0.15f), PinShape)
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // Input is capped at 8 characters, so pasting 10 digits keeps the first 8.
                        // Pressing Enter submits only at 6 or more characters, the same bound that
                        // enables OPEN.
                        BasicTextField(
                            value = typed,
                            onValueChange = { pin.value = it.take(8) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .tracksTextFocus()
                                .focusRequester(pinFocus)
                                .testTag("open-pin")
                                .semantics { contentDescription = "YubiKey PIN" },
                            textStyle = mono(13).copy(color = Seq1.display(0.9f)),
                            keyboardOptions = YubiKeyPinKeyboard,
                            keyboardActions = KeyboardActions(onDone = {
                                if (pin.value.length >= 6) submitPin(pin, session)
                            }),
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            cursorBrush = SolidColor(Seq1.teal),
                            decorationBox = { inner ->
                                Box(contentAlignment = Alignment.CenterStart) {
                                    // The placeholder is drawn only while the PIN is empty, and
                                    // inner() comes after it so the real text field sits on top.
                                    if (pin.value.isEmpty()) {
                                        Text(
                                            "YubiKey PIN",
                                            color = Seq1.display(0.25f),
                                            style = mono(13),
                                        )
                                    }
                                    inner()
                                }
                            },
                        )
                    }
                    RecoverButton(
                        "OPEN",
                        "open-submit",
                        enabled = typed.length >= 6,
                    ) {
                        // submitPin clears the field before handing the PIN over, so the typed
                        // value does not stay in the state.
                        submitPin(pin, session)
                    }
                    // Cancel acts on whatever session is current, and the session's next state
                    // decides what the card shows.
                    RecoverButton(
                        "CANCEL",
                        "open-cancel",
                        tone = Tone.Plain,
                    ) { session.value?.cancel() }
                }
            }
            // Covers every session state other than Idle, Failed and EnterPin. Cancel is offered
            // in all of them except Opened.
            state.value !is YubiKeyUnlock.State.Idle &&
                state.value !is YubiKeyUnlock.State.Failed -> {
                if (state.value !is YubiKeyUnlock.State.Opened) {
                    RecoverButton(
                        "CANCEL",
                        "open-cancel",
                        tone = Tone.Plain,
                    ) { session.value?.cancel() }
                }
            }
            else -> {
                // A session failure or a stored outside failure turns the label into TRY AGAIN.
                // Each press builds a new session that replaces the old one.
                val idle = state.value is YubiKeyUnlock.State.Failed || failure.value != null
                RecoverButton(
                    if (idle) "TRY AGAIN" else "OPEN WITH YUBIKEY",
                    "open-start",
                ) {
                    startYubiKey(
                        scope, session, pin, failure, onDone, fetch, r, report, plugin, sending,
                    )
                }
            }
        }
        // Priority: the sending notice first, then a failure that did not come from the session,
        // then the Idle prompt, else the session's own line. For example, when the state is Failed
        // and failure is null, the text comes from yubiKeyLine.
        val line = when {
            sending.value -> "Opened. Sending only its hash to be checked…"
            // failure.value is read twice, and the empty fallback only satisfies the non-null type
            // of the second read.
            failure.value != null && state.value !is YubiKeyUnlock.State.Failed -> failure.value ?: ""
            state.value is YubiKeyUnlock.State.Idle ->
                "PIN here, then touch the key. The file opens on this Mac; " +
                    "only a hash of what comes out is sent."
            else -> yubiKeyLine(state.value, false)
        }
        // Amber marks any failure, whether from the session or stored locally; otherwise teal.
        Text(
            line,
            modifier = Modifier.testTag("open-status"),
            color = if (state.value is YubiKeyUnlock.State.Failed || failure.value != null) {
                Seq1.amber300
            } else {
                Seq1.teal
            },
            style = mono(11),
        )
    }
}

/**
 * Shared by the PIN boxes on both paths.
 */
private val PinShape = RoundedCornerShape(6.dp)

/** The open card for a YubiKey reached through a PIV port: the PIN is
 *  taken here and the file is opened on this device. */
@Composable
private fun OpenWithPiv(
    r: SignRequest,
    port: YubiKeyPort,
    keyIn: Boolean,
    fetch: CtFetcher,
    report: SignReporter,
    onDone: (SignRequest) -> Unit,
) {
    // Remembered per request like the plugin path. busy holds the current step text while an
    // attempt runs and is null when idle.
    val scope = rememberCoroutineScope()
    val pin = remember(r.id) { mutableStateOf("") }
    val tries = remember(r.id) { mutableStateOf<Int?>(null) }
    val busy = remember(r.id) { mutableStateOf<String?>(null) }
    val failure = remember(r.id) { mutableStateOf<String?>(null) }
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        OpenCardRules.lastTryWarning(tries.value)?.let {
            Text(
                it,
                modifier = Modifier.testTag("open-last-try"),
                color = Seq1.amber300,
                style = mono(11, FontWeight.Bold),
            )
        }
        // The PIN row shows only when no attempt is running and a key is present. Hiding it while
        // busy also removes both ways to start a second attempt.
        if (busy.value == null && keyIn) {
            val typed = pin.value
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 40.dp)
                        .border(1.dp, Seq1.display(0.15f), PinShape)
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    BasicTextField(
                        value = typed,
                        onValueChange = { pin.value = it.take(8) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .tracksTextFocus()
                            .testTag("open-pin")
                            .semantics { contentDescription = "YubiKey PIN" },
                        textStyle = mono(13).copy(color = Seq1.display(0.9f)),
                        keyboardOptions = YubiKeyPinKeyboard,
                        keyboardActions = KeyboardActions(onDone = {
                            if (pin.value.length >= 6) {
                                // Enter starts an attempt only at 6 or more characters, matching
                                // the button's enabled bound.
                                startPiv(
                                    scope, pin, failure, busy, onDone, r, port, fetch,
                                    report, tries,
                                )
                            }
                        }),
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        cursorBrush = SolidColor(Seq1.teal),
                        decorationBox = { inner ->
                            Box(contentAlignment = Alignment.CenterStart) {
                                if (pin.value.isEmpty()) {
                                    Text(
                                        "YubiKey PIN",
                                        color = Seq1.display(0.25f),
                                        style = mono(13),
                                    )
                                }
                                inner()
                            }
                        },
                    )
                }
                // After any failure the same button reads TRY AGAIN. It still needs 6 characters,
                // because the PIN is cleared when each attempt starts.
                RecoverButton(
                    if (failure.value != null) "TRY AGAIN" else "OPEN WITH YUBIKEY",
                    "open-submit",
                    enabled = typed.length >= 6,
                ) {
                    startPiv(scope, pin, failure, busy, onDone, r, port, fetch, report, tries)
                }
            }
        }
        // Priority: the step text while busy, then the failure message, then phoneLine for the
        // current keyIn.
        val line = busy.value ?: failure.value ?: OpenCardRules.phoneLine(keyIn)
        Text(
            line,
            modifier = Modifier.testTag("open-status"),
            color = if (failure.value != null && busy.value == null) {
                Seq1.amber300
            } else {
                Seq1.teal
            },
            style = mono(11),
        )
    }
}

/** Fetches the sealed file, opens it with the key on the PIV port and
 *  reports only the hash of the plaintext. A wrong PIN updates the tries
 *  left; the PIN chars are wiped once the attempt ends. */
private fun startPiv(
    scope: CoroutineScope,
    pin: MutableState<String>,
    failure: MutableState<String?>,
    busy: MutableState<String?>,
    onDone: (SignRequest) -> Unit,
    r: SignRequest,
    port: YubiKeyPort,
    fetch: CtFetcher,
    report: SignReporter,
    tries: MutableState<Int?>,
) {
    // The PIN is copied into a char array and the field is cleared right away; the array is
    // overwritten at the end of the attempt, whether it succeeds or fails.
    val pinChars = pin.value.toCharArray()
    pin.value = ""
    failure.value = null
    // busy is set before the coroutine launches, so the next composition already hides the PIN
    // row.
    busy.value = SignCardRules.stepLine(YubiKeySigner.Step.Reading)
    scope.launch {
        runCatching {
            // The fetch runs on the IO dispatcher. A throw from it, from OpenFile.check or from
            // the open ends the attempt as a failure.
            val blob = withContext(Dispatchers.IO) { fetch(r.id) }
            OpenFile.check(r, blob)
            val key = YubiKeyOpener(port)
            // Each step the opener reports replaces the status text.
            val opened = key.open(blob, pinChars) { step ->
                busy.value = SignCardRules.stepLine(step)
            }
            // try/finally zeroes the plaintext even if hashing throws; only the hex hash leaves
            // this block.
            val sha = try {
                SignStatement.sha256Hex(opened.plaintext)
            } finally {
                opened.plaintext.fill(0)
            }
            busy.value = "Opened. Sending only its hash to be checked…"
            // The report also runs on the IO dispatcher, with the opened result supplying the
            // serial.
            withContext(Dispatchers.IO) {
                // Only the hash is reported, under the serial of the key that opened the file.
                signWithPiv(r, report, sha, opened)
            }
        }.also {
            // also runs before onSuccess and onFailure, so the PIN chars are wiped and busy is
            // cleared before onDone runs or a failure is shown.
            pinChars.fill(' ')
            busy.value = null
        }.onSuccess(onDone).onFailure { e ->
            // A wrong PIN re-prompts with the key's own count in view.
            if (e is Piv.WrongPin) tries.value = e.triesLeft
            // A throwable with no message still gets a readable status line.
            failure.value = e.message ?: "Could not open the file."
        }
    }
}

/** Starts a fresh unlock session and runs the open in the background; the
 *  PIN is handed to the session later, when it asks for one. */
private fun startYubiKey(
    scope: CoroutineScope,
    session: MutableState<YubiKeyUnlock.Session?>,
    pin: MutableState<String>,
    failure: MutableState<String?>,
    onDone: (SignRequest) -> Unit,
    fetch: CtFetcher,
    r: SignRequest,
    report: SignReporter,
    plugin: () -> Process,
    sending: MutableState<Boolean>,
) {
    // Storing the new session swaps the flow the card collects, so the UI follows this attempt
    // rather than any earlier one.
    val s = YubiKeyUnlock.Session()
    session.value = s
    // Clearing the PIN and the earlier failure puts the status back on the session's own lines.
    pin.value = ""
    failure.value = null
    scope.launch {
        runCatching {
            withContext(Dispatchers.IO) {
                // The whole open runs on the IO dispatcher. The sending flag is handed in for the
                // open to raise and is cleared in also, before the outcome is handled.
                openAndSignWithYubiKey(fetch, r, report, s, plugin, sending)
            }
        }.also { sending.value = false }
            .onSuccess(onDone)
            .onFailure { e ->
                // A failed session shows its own message; anything else
                // surfaces here.
                if (s.state.value !is YubiKeyUnlock.State.Failed) {
                    failure.value = e.message ?: "Could not open the file."
                }
            }
    }
}

/**
 * Takes the PIN and clears the field first; with no current session the PIN is simply dropped.
 */
private fun submitPin(
    pin: MutableState<String>,
    session: MutableState<YubiKeyUnlock.Session?>,
) {
    val typed = pin.value
    pin.value = ""
    session.value?.pin(typed)
}
