/*
 * Builds parts of the paper-key recovery screen: a masked key field, the unlock button and a plain
 * text body. The field and button share the caller's typed and problem states. Typing clears any
 * problem, and the button reads the typed text to decide whether it is enabled. A click passes
 * every state holder, plus the connection values, to open, and busyState keeps a second open from
 * starting while one is running.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import okhttp3.OkHttpClient

/** Masked single-line entry for the paper recovery key. Typing clears any
 *  shown problem; a placeholder is drawn while the field is empty. */
@Composable
private fun RowScope.recoverKeyField(
    keyFocus: FocusRequester,
    typedState: MutableState<String>,
    problemState: MutableState<String?>,
) {
    // Delegated vars write back into the caller-owned MutableState, so the unlock button
    // recomposes as soon as the text changes.
    var typed by typedState
    // The problem is cleared only when one is set, which avoids a state write on every keystroke.
    var problem by problemState
    val textColor = Seq1.display(0.90f)
    BasicTextField(
        value = typed,
        onValueChange = {
            typed = it
            if (problem != null) problem = null
        },
        singleLine = true,
        textStyle = mono(13).copy(color = textColor),
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            autoCorrectEnabled = false,
        ),
        cursorBrush = SolidColor(Seq1.teal),
        modifier = Modifier
            .fillMaxWidth()
            .height(recoverButtonHeight)
            .tracksTextFocus()
            .focusRequester(keyFocus)
            .border(1.dp, Seq1.display(0.18f), recoverButtonShape)
            .padding(horizontal = 12.dp, vertical = 11.dp)
            .testTag("recover-key")
            .semantics { contentDescription = "Paper recovery key" },
        decorationBox = { field ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder reads typed, so it vanishes on the first character; it is drawn
                // before field(), so the input sits on top of it in the same Box.
                if (typed.isEmpty()) {
                    Text(
                        "First line of the sheet",
                        color = Seq1.display(0.25f),
                        style = mono(13),
                    )
                }
                // The inner field must be placed here, or no editable text is shown.
                field()
            }
        },
    )
}

/** The unlock button; enabled once a key is typed and no open is running. */
@Composable
private fun recoverOpenButton(
    device: String,
    scope: CoroutineScope,
    embedded: Pair<String, String>?,
    verifyKey: String,
    http: OkHttpClient,
    base: String,
    busyState: MutableState<Boolean>,
    typedState: MutableState<String>,
    problemState: MutableState<String?>,
    selfTestState: MutableState<String>,
    docState: MutableState<String>,
    snapshotLineState: MutableState<String>,
    fetchedLineState: MutableState<String>,
) {
    // Reading .value during composition subscribes this button to busy and typed, so its label and
    // enabled flag update.
    val busy = busyState.value
    val typed = typedState.value
    // Keyed only on the plain parameters; the states are read inside at click time, so the lambda
    // need not be rebuilt when they change.
    val onOpen = remember(device, scope, embedded, verifyKey, http, base) {
        {
            // Checks the live busy value rather than the captured one, so a second tap before
            // recomposition cannot start another open.
            if (!busyState.value) {
                open(
                    typedState,
                    problemState,
                    selfTestState,
                    device,
                    scope,
                    busyState,
                    embedded,
                    verifyKey,
                    docState,
                    snapshotLineState,
                    fetchedLineState,
                    http,
                    base,
                )
            }
        }
    }
    // For example, typed "  " gives a disabled UNLOCK, typed "abc" with busy false enables it, and
    // busy true shows a disabled OPENING.
    RecoverButton(
        text = if (busy) "OPENING" else "UNLOCK",
        tag = "recover-open",
        enabled = typed.isNotBlank() && !busy,
        onClick = onOpen,
    )
}

/**
 * Draws card body text in mono 12 at 0.80 display alpha.
 */
@Composable
private fun ColumnScope.recoverCardBody(body: String) {
    Text(
        body,
        color = Seq1.display(0.80f),
        style = mono(12),
    )
}
