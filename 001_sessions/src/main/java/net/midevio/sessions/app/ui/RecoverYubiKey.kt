/*
 * Draws the YubiKey recovery card and picks the sentence it shows for each unlock state.
 * `yubiKeyLine` turns a state and the `opening` flag into that sentence. `YubiKeyCard` reads the
 * session's state flow, chooses an action row for the current state, and puts the status line
 * under it. The caller owns the PIN text: it passes `pin` in and takes edits back through `onPin`.
 * The card keeps the PIN to at most 8 characters and lets it be submitted once it has at least 6.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.MutableStateFlow
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.recover.YubiKeyUnlock

/** Plain text for the YubiKey card. */
fun yubiKeyLine(s: YubiKeyUnlock.State, opening: Boolean): String = when (s) {
    // Idle is also what the card shows when there is no session, so this is the first sentence a
    // user reads.
    YubiKeyUnlock.State.Idle ->
        "Plug in the YubiKey, then press the button. It asks for the YubiKey's PIN and a touch. " +
        "Works with the server down."
    is YubiKeyUnlock.State.PlugIn -> {
        // A retry gets firmer wording. The EnterPin branch after this one puts its optional note
        // in front of the prompt, and listOfNotNull drops a null note so nothing extra is joined
        // in.
        if (s.retry) {
            "Still cannot see the YubiKey. Plug it in firmly (any USB port or adapter); it is found by itself."
        } else {
            "Plug in the YubiKey now. It is found by itself."
        }
    }
    is YubiKeyUnlock.State.EnterPin -> listOfNotNull(s.note, "Type the YubiKey's PIN (6 to 8 characters), then press Return.").joinToString(" ")
    YubiKeyUnlock.State.Touch ->
        "Touch the YubiKey now: the gold disc, while it flashes."
    // When opening is true, the line also says the rebuild guide is coming next; the same flag
    // disables the start button.
    YubiKeyUnlock.State.Opened ->
        if (opening) "The YubiKey opened the key. Opening the rebuild guide…" else "The YubiKey opened the key."
    is YubiKeyUnlock.State.Failed -> s.text
    // Working falls to the card's else branch, so like PlugIn and Touch it shows only a Cancel
    // button.
    YubiKeyUnlock.State.Working ->
        "Talking to the YubiKey. If it starts flashing, touch it."
}

/**
 * With a null session, the card reads a remembered flow that stays Idle, so pressing start is the
 * only way forward.
 */
@Composable
fun YubiKeyCard(
    session: YubiKeyUnlock.Session?,
    pin: String,
    opening: Boolean,
    onPin: (String) -> Unit,
    onStart: () -> Unit,
    onSubmit: () -> Unit,
    onCancel: () -> Unit,
) {
    // Without a session the card shows the idle state.
    val state by (session?.state ?: remember { MutableStateFlow(YubiKeyUnlock.State.Idle) })
        .collectAsState()

    // Focus the PIN field as soon as the key asks for it.
    val pinFocus = remember { FocusRequester() }
    // Keyed on state, so this runs again on every state change; it asks for focus only when the
    // PIN prompt appears.
    LaunchedEffect(state) {
        if (state is YubiKeyUnlock.State.EnterPin) {
            // requestFocus throws if the requester is not yet attached to the field; runCatching
            // ignores that, and the user can still tap the field.
            runCatching { pinFocus.requestFocus() }
        }
    }
    RecoverCard("WITH THE YUBIKEY", "recover-yubikey-card") {
        // Failed shares Idle's row with different wording; any state not named here gets just a
        // Cancel button.
        when (val s = state) {
            // Return submits once the PIN is long enough.
            is YubiKeyUnlock.State.EnterPin -> RecoverActionRow(text = {
                BasicTextField(
                    value = pin,
                    onValueChange = { onPin(it.take(8)) },
                    singleLine = true,
                    textStyle = mono(13).copy(color = Seq1.display(0.9f)),
                    cursorBrush = SolidColor(Seq1.teal),
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = YubiKeyPinKeyboard,
                    keyboardActions = KeyboardActions(onDone = { if (pin.length >= 6) onSubmit() }),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(RecoverButtonHeight)
                        .tracksTextFocus()
                        .focusRequester(pinFocus)
                        .border(1.dp, Seq1.display(0.18f), RecoverButtonShape)
                        .padding(horizontal = 12.dp, vertical = 11.dp)
                        .testTag("recover-yubikey-pin")
                        .semantics { contentDescription = "YubiKey PIN" },
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            // The placeholder is shown only while the PIN is empty, and the real
                            // field is drawn over it.
                            if (pin.isEmpty()) Text("YubiKey PIN", color = Seq1.display(0.25f), style = mono(13))
                            inner()
                        }
                    },
                )
            }, button = {
                RecoverButton("UNLOCK", "recover-yubikey-unlock", enabled = pin.length >= 6) { onSubmit() }
            })
            is YubiKeyUnlock.State.Idle, is YubiKeyUnlock.State.Failed -> RecoverActionRow(
                text = {
                    Text(
                        // StatusSlot below carries the failure text itself.
                        if (s is YubiKeyUnlock.State.Failed) "Plug the YubiKey in if it is not, then try again."
                        else "The quickest way in.",
                        color = Seq1.display(0.7f),
                        style = mono(11),
                    )
                },
                button = {
                    RecoverButton(
                        if (s is YubiKeyUnlock.State.Failed) "TRY AGAIN" else "USE YUBIKEY",
                        "recover-yubikey-start",
                        enabled = !opening,
                    ) { onStart() }
                },
            )
            // Opened carries no button; its status line says what happens next.
            is YubiKeyUnlock.State.Opened -> {}
            else -> RecoverActionRow(text = {}, button = {
                RecoverButton("CANCEL", "recover-yubikey-cancel", Tone.Plain) { onCancel() }
            })
        }
        // The status line is always shown, even for Opened, where the action row above is empty.
        StatusSlot(
            yubiKeyLine(state, opening), "recover-yubikey-status",
            color = when {
                // Amber marks a failure. Teal marks states waiting on the user (plug in, touch,
                // PIN). The rest, Idle, Working and Opened, are dimmed.
                state is YubiKeyUnlock.State.Failed -> Seq1.amber300
                state is YubiKeyUnlock.State.PlugIn || state is YubiKeyUnlock.State.Touch ||
                    state is YubiKeyUnlock.State.EnterPin -> Seq1.teal
                else -> Seq1.display(0.5f)
            },
        )
    }
}
