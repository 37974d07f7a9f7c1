/*
 * Renders a signing request as a card whose content follows a single phase value. The card loads
 * the request from the sessions API and shows its statement. It then offers signing through the
 * host's event signer or a hardware key on the host's port, while decrypt requests are handed to
 * OpenWithYubiKey. Each action writes the next SignPhase (Loading, Ready, Working, Closed or
 * Failed), and the body recomputes the header, statement and controls from it. Network calls run
 * on Dispatchers.IO in coroutines from the composition scope, and the port watches for a key only
 * while a card is shown.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.sign.YubiKeySigner
import net.midevio.sessions.core.Piv
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.SignRequest
import net.midevio.sessions.core.SignStatement
import net.midevio.sessions.core.answerChallenge
import net.midevio.sessions.core.reportOpened
import net.midevio.sessions.core.signCiphertext
import net.midevio.sessions.core.signRequest
import net.midevio.sessions.core.signerKeys
import net.midevio.sessions.core.submitSigned
import net.midevio.sessions.core.submitYubiKeySignature

/**
 * One shape is shared by the card's background and border so both follow the same outline.
 */
private val SignShape = RoundedCornerShape(10.dp)
/**
 * A smaller corner shape, used for both the statement box and the PIN field border.
 */
private val StatementShape = RoundedCornerShape(6.dp)

/** A signing request card: loads the request by [id] and offers Amber or YubiKey signing. */
@Composable
fun SigningCard(id: String, modifier: Modifier = Modifier, app: AppHost = Platform.host) {
    val scope = rememberCoroutineScope()
    // Built once per host; the token is supplied through a lambda that reads app.token() when
    // invoked, rather than a value read here.
    val api = remember(app) { SessionsApi(app.apiBase, app.http) { app.token().token } }
    // Keyed on id, so a new id starts again from Loading with an empty PIN instead of keeping the
    // previous request's state.
    var phase by remember(id) { mutableStateOf<SignPhase>(SignPhase.Loading) }
    var pin by remember(id) { mutableStateOf("") }
    val port = app.yubiKey
    // Without a port, a remembered flow fixed at false is collected instead, so collectAsState
    // always has a source; keyIn then stays false and the PIN field never appears.
    val keyIn by (port?.present ?: remember {
        MutableStateFlow(false)
    }).collectAsState()
    // Keep the port watching for a key while this card is on screen.
    DisposableEffect(port) {
        // Each watch(true) is paired with watch(false), which runs when the card leaves
        // composition or the port changes.
        port?.watch(true)
        onDispose { port?.watch(false) }
    }

    // Ready while pending, otherwise the closing line.
    fun show(r: SignRequest, serial: Long? = null) {
        // The serial is passed on to closedLine; load never supplies one, while the hardware-key
        // path takes it from the signer result.
        phase = if (r.isPending) SignPhase.Ready(r)
        else SignPhase.Closed(r, SignCardRules.closedLine(r, serial), SignCardRules.done(r))
    }

    suspend fun load() {
        // Any exception, including network errors, becomes Failed with a null request, so the card
        // shows no title or statement, only the message and retry. The phase is not reset to
        // Loading first, so on retry the old message stays until the new result lands.
        phase = runCatching { withContext(Dispatchers.IO) { api.signRequest(id) } }
            .fold(
                { r ->
                    if (r.isPending) SignPhase.Ready(r)
                    else SignPhase.Closed(r, SignCardRules.closedLine(r), SignCardRules.done(r))
                },
                { SignPhase.Failed(null, it.message ?: "Could not load this signing request.") },
            )
    }

    // Runs load when the card enters composition and again whenever id changes, cancelling the
    // previous run.
    LaunchedEffect(id) { load() }

    fun amber(r: SignRequest) {
        // Set before launching, so the Ready controls disappear at once and a second tap cannot
        // start another signing while this one runs.
        phase = SignPhase.Working(r, "Waiting for Amber…")
        scope.launch {
            phase = runCatching {
                // Without an identity, this error's message becomes the Failed text the user sees.
                val me = app.identityPubkey ?: error("Sign in to Sessions first.")
                val signed = app.signEvent(SignStatement.amberEvent(r, me))
                // Checked before submitting, so a returned event that fails checkSigned throws and
                // never reaches submitSigned.
                SignStatement.checkSigned(signed, r, me)
                val done = withContext(Dispatchers.IO) { submitSigned(api, r, signed) }
                // The server's answer decides the outcome: any status other than "signed" still
                // closes the card, but in grey.
                SignPhase.Closed(done, SignCardRules.closedLine(done), done.status == "signed")
            }.getOrElse { SignPhase.Failed(r, it.message ?: "Signing failed.") }
        }
    }

    // The PIN is copied out and cleared from the field before signing starts.
    fun yubikey(r: SignRequest) {
        // Without a port there is nothing to sign with, so the call does nothing and the phase
        // stays Ready.
        val p = port ?: return
        val chars = pin.toCharArray()
        // Clearing the state empties the on-screen field before any suspension, while the copied
        // chars go to the signer.
        pin = ""
        phase = SignPhase.Working(r, SignCardRules.stepLine(YubiKeySigner.Step.Reading))
        // The callbacks give the signer everything it needs from outside: signer keys, event
        // signing through the host, answering a challenge with a proof, submitting rid, pk and
        // der, and the current identity. The network calls are wrapped in Dispatchers.IO here.
        val signer = YubiKeySigner(
            p,
            { withContext(Dispatchers.IO) { signerKeys(api) } },
            { app.signEvent(it) },
            { c, proof -> withContext(Dispatchers.IO) { answerChallenge(api, c, proof) } },
            { rid, pk, der -> withContext(Dispatchers.IO) { submitYubiKeySignature(api, rid, pk, der) } },
            { app.identityPubkey },
        )
        scope.launch {
            runCatching {
                // Each step the signer reports replaces the Working line through stepLine, so
                // progress stays visible.
                signer.sign(r, chars) { s -> phase = SignPhase.Working(r, SignCardRules.stepLine(s)) }
            }
                .onSuccess { show(it.request, it.serial) }
                .onFailure { e ->
                    chars.fill(' ')
                    // A wrong PIN uses the exception's own message; other failures fall back to a
                    // generic line when they carry none.
                    val message = if (e is Piv.WrongPin) e.message!! else e.message ?: "The YubiKey could not sign."
                    phase = SignPhase.Failed(r, message)
                }
        }
    }

    // Copied to a local so the smart casts in the when blocks below work on one stable value.
    val p = phase
    val r = when (p) {
        is SignPhase.Ready -> p.r
        is SignPhase.Working -> p.r
        is SignPhase.Closed -> p.r
        is SignPhase.Failed -> p.r
        // Loading is the only phase whose type has no request, though Failed also carries null
        // after a failed load.
        SignPhase.Loading -> null
    }
    val closed = p as? SignPhase.Closed
    val signed = closed?.signed == true

    // The border turns teal only once the request has closed as signed; every other phase keeps
    // the amber edge.
    Column(
        modifier
            .widthIn(max = 640.dp)
            .fillMaxWidth()
            .background(Seq1.display(0.03f), SignShape)
            .border(
                1.dp,
                (if (signed) Seq1.teal else Seq1.amber400).copy(alpha = 0.45f),
                SignShape,
            )
            .padding(14.dp)
            .testTag("sign-card"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                SignCardRules.header(r, closed?.signed ?: false),
                // Teal once signed, amber while it is still a decision.
                color = if (signed) Seq1.teal else Seq1.amber300,
                style = mono(10, FontWeight.Bold, Track.widest),
                modifier = Modifier.weight(1f),
            )
            // The raiser's name appears only when it is non-blank.
            r?.raised_by?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    color = Seq1.display(0.35f),
                    maxLines = 1,
                    style = mono(9, tracking = Track.widest),
                )
            }
        }

        if (r != null) {
            Text(
                r.title,
                color = Seq1.display(0.92f),
                style = mono(13, FontWeight.Bold).copy(lineHeight = 18.sp),
                modifier = Modifier.testTag("sign-title"),
            )
            // Decrypt requests get a label about opening rather than signing, since the same
            // statement box serves both.
            Text(
                if (r.isDecrypt) "WHAT THE YUBIKEY WILL OPEN, AND WHY" else "YOU ARE SIGNING EXACTLY THIS",
                color = Seq1.display(0.4f),
                style = mono(9, tracking = Track.widest),
            )
            // Selectable, so the exact statement can be copied and checked.
            SelectionContainer {
                Text(
                    r.statement,
                    color = Seq1.display(0.85f),
                    style = mono(11).copy(lineHeight = 17.sp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Seq1.stone900, StatementShape)
                        .border(1.dp, Seq1.display(0.1f), StatementShape)
                        .padding(10.dp)
                        .testTag("sign-statement"),
                )
            }
            Text(
                SignCardRules.footer(r),
                color = Seq1.display(0.3f),
                style = mono(9),
                modifier = Modifier.testTag("sign-footer"),
            )
        }

        when (p) {
            SignPhase.Loading -> {
                Text(
                    "Loading…",
                    color = Seq1.display(0.5f),
                    style = mono(11),
                )
            }

            is SignPhase.Ready -> {
                // Decrypt requests skip the PIN field here. OpenWithYubiKey receives
                // app.agePluginYubikey, the port and presence state, and reports back through show
                // without a serial.
                if (p.r.isDecrypt) {
                    OpenWithYubiKey(
                        p.r, app.agePluginYubikey, port, keyIn,
                        { api.signCiphertext(it) },
                        { rid, sha, serial, device ->
                            api.reportOpened(rid, sha, serial, device)
                        },
                    ) { show(it) }
                } else {
                    // Amber is offered only when the request accepts it.
                    if (p.r.acceptsAmber) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RecoverButton(
                                "SIGN WITH AMBER",
                                tag = "sign-amber",
                            ) { amber(p.r) }
                        }
                    }
                    // The hint is worked out whether or not it is shown, and depends only on the
                    // request and whether the host has a port at all.
                    val hint = SignCardRules.yubikeyHint(p.r, port != null)
                    // The PIN field shows only while a key is present and the
                    // request accepts one; otherwise the hint explains why not.
                    if (port != null && keyIn && p.r.acceptsYubiKey) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                Modifier
                                    .weight(1f)
                                    .heightIn(min = 40.dp)
                                    .border(1.dp, Seq1.display(0.15f), StatementShape)
                                    .padding(horizontal = 10.dp),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                // Only the first 8 characters of any new value are kept, so
                                // pasting 123456789 leaves 12345678; the Done key needs at least
                                // 6.
                                BasicTextField(
                                    value = pin,
                                    onValueChange = { v -> pin = v.take(8) },
                                    modifier = Modifier.fillMaxWidth().tracksTextFocus().testTag("sign-pin"),
                                    textStyle = mono(13)
                                        .copy(color = Seq1.display(0.9f)),
                                    cursorBrush = SolidColor(Seq1.teal),
                                    singleLine = true,
                                    visualTransformation = PasswordVisualTransformation(),
                                    keyboardOptions = YubiKeyPinKeyboard,
                                    keyboardActions = KeyboardActions(onDone = {
                                        if (pin.length >= 6) yubikey(p.r)
                                    }),
                                    decorationBox = { inner ->
                                        Box(contentAlignment = Alignment.CenterStart) {
                                            // The placeholder shows only while the PIN is empty.
                                            if (pin.isEmpty()) {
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
                            // Enabled by the same 6-character minimum as the Done key, so either
                            // route needs 6 to 8 characters.
                            RecoverButton(
                                "SIGN WITH YUBIKEY",
                                tag = "sign-yubikey",
                                enabled = pin.length >= 6,
                                onClick = { yubikey(p.r) },
                            )
                        }
                    } else if (hint != null) {
                        // The hint turns amber when signing with `amber` is not offered, because
                        // it is then the only guidance on screen.
                        Text(
                            hint,
                            color = if (p.r.acceptsAmber) Seq1.display(0.4f) else Seq1.amber300,
                            style = mono(10),
                            modifier = Modifier.testTag("sign-yubikey-hint"),
                        )
                    }
                }
            }

            is SignPhase.Working -> {
                Text(
                    p.line,
                    color = Seq1.amber300,
                    style = mono(11, FontWeight.Bold),
                    modifier = Modifier.testTag("sign-working"),
                )
            }

            is SignPhase.Closed -> {
                Text(
                    p.line,
                    // Teal when signed, grey otherwise.
                    color = if (p.signed) Seq1.teal else Seq1.display(0.5f),
                    style = mono(11, FontWeight.Bold),
                    modifier = Modifier.testTag("sign-closed"),
                )
            }

            is SignPhase.Failed -> {
                Text(
                    p.message,
                    color = Seq1.amber300,
                    style = mono(11),
                    modifier = Modifier.testTag("sign-failed"),
                )
                // Retry reloads the request from the API rather than repeating the failed signing
                // step.
                RecoverLink("TRY AGAIN", tag = "sign-retry") {
                    scope.launch { load() }
                }
            }
        }
    }
}

/** One signing card for each signing link found in [text]. */
@Composable
fun InlineSignCards(text: String, modifier: Modifier = Modifier) {
    // Parsed once per text value, so recomposing with the same text does not parse it again.
    val ids = remember(text) { SignStatement.ids(text) }
    // With no ids nothing is emitted, not even the top padding.
    if (ids.isEmpty()) return
    Column(
        modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        ids.forEach {
            // Keying on the id ties each card's remembered phase and PIN to its own request when
            // the list changes order or length.
            key(it) {
                SigningCard(it)
            }
        }
    }
}

/** A full screen holding a single signing card under a close header. */
@Composable
fun SignScreen(id: String, wide: Boolean, onBack: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .background(Seq1.stone900)
            .testTag("sign-screen"),
    ) {
        RecoverHeader("SIGN", "Close signing", "sign-close", onBack)
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            contentAlignment = Alignment.TopCenter,
        ) {
            // A blank id leaves only the header, with no card and no load.
            if (id.isNotBlank()) {
                // On narrow layouts fillMaxWidth is added after the padding; wide layouts leave
                // sizing to the card's own 640dp cap.
                Modifier.padding(16.dp).let {
                    SigningCard(id, if (wide) it else it.fillMaxWidth())
                }
            }
        }
    }
}
