package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono

// Action row of the recover card: a hint line and the rescue button.
@Composable
private fun ColumnScope.RecoverCardActions(
    device: String,
    onRescue: () -> Unit,
) {
    // Tapping the button only calls onRescue, and this row keeps no state. The hint places device
    // after "this", so pass a noun: device = "phone" ends the line "from this phone."
    RecoverActionRow(
        button =
            {
                RecoverButton(
                    "RESCUE",
                    "recover-rescue",
                    onClick = onRescue,
                )
            },
        text =
            {
                Text(
                    "Start it from a restore stick (write one below), then check, repair or restart it from this $device.",
                    style = mono(11),
                    color = Seq1.display(0.7f),
                )
            },
    )
}

// Semantics node for the status block; it sets no properties.
private fun Modifier.StatusBlockSemantics(): Modifier = semantics { }
