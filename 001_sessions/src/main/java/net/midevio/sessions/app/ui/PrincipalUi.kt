/*
 * Builds two bordered controls that share one rounded shape. A button fades its border and label
 * when disabled but still draws and holds its place. A text field can mask its input and switch to
 * a password keyboard. It shows a mono hint while empty and reports that hint to accessibility as
 * its description.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono

/** Shared shape for the bordered controls. */
private val PShape = RoundedCornerShape(10.dp)

/** Bordered SEQ1 action button — disabled is drawn inert, never hidden. */
@Composable
fun PButton(label: String, tag: String, enabled: Boolean = true, colour: Color = Seq1.teal, onClick: () -> Unit) {
    // Padding is applied last, so the border and click area both include it, and heightIn keeps
    // the touch target at least 44dp tall. When disabled, clickable(enabled = false) ignores taps
    // and the border drops to 0.25 alpha. The click label is the lowercased label, so "SAVE" is
    // announced as "save".
    Box(
        Modifier
            .testTag(tag)
            .border(1.dp, colour.copy(alpha = if (enabled) 0.7f else 0.25f), PShape)
            .clickable(enabled = enabled, role = Role.Button, onClickLabel = label.lowercase(), onClick = onClick)
            .heightIn(min = 44.dp)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Label alpha is 1 when enabled and 0.4 when disabled, and maxLines = 1 keeps it to a
        // single line.
        Text(
            label,
            color = colour.copy(alpha = if (enabled) 1f else 0.4f),
            maxLines = 1,
            style = mono(11, FontWeight.Bold, Track.widest),
        )
    }
}

/** SEQ1 text — the raw BasicTextField with the token cursor/ink + a mono hint. */
@Composable
fun PField(value: String, onChange: (String) -> Unit, hint: String, tag: String, secret: Boolean = false, single: Boolean = true) {
    // The hint below reuses mono(13) at 0.35 alpha, so hint and typed text match in size and
    // differ only in ink.
    val style = mono(13).copy(color = Seq1.display(0.9f))
    val cursor = SolidColor(Seq1.teal)
    // The hint is drawn in the same Box as inner(), before it, only while value is empty, so it
    // disappears on the first character typed. The password transformation masks only what is
    // displayed, and onChange still receives the plain text.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .tracksTextFocus()
            .border(1.dp, Seq1.display(0.18f), PShape)
            .testTag(tag)
            .semantics {
                // Exposes the hint as the field's description.
                contentDescription = hint
            },
        textStyle = style,
        singleLine = single,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (secret) KeyboardType.Password else KeyboardType.Text,
            autoCorrect = false,
        ),
        cursorBrush = cursor,
        decorationBox = { inner ->
            Box { if (value.isEmpty()) Text(hint, style = mono(13).copy(color = Seq1.display(0.35f))); inner() }
        },
    )
}
