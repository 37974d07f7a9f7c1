/*
 * Private composables that supply short hint texts for row slots and a bulleted list of guidance
 * lines for a column slot on a recovery-words screen. Each takes its RowScope or ColumnScope as an
 * ordinary parameter rather than as a receiver. All of the texts use the same mono(11) style, and
 * they differ only in the value passed to Seq1.display.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono

@Composable
private fun RecoverActionRowFirstHint(scope: RowScope) {
    Text(
        "Most people start here.",
        color = Seq1.display(0.5f),
        style = mono(11),
    )
}

/**
 * This variant renders nothing, and the same holds for the other two empty row variants.
 */
@Composable
private fun RecoverActionRowEmpty(scope: RowScope) {
}

@Composable
private fun RecoverActionRowPrivacy(scope: RowScope) {
    Text(
        "Make sure nobody can see your screen.",
        color = Seq1.display(0.5f),
        style = mono(11),
    )
}

@Composable
private fun RecoverCardWords(scope: ColumnScope) {
    // Each line becomes its own Text with a ▸ marker in front, in list order, so the advice about
    // writing the words down on paper comes first.
    listOf(
        "Write them on paper with a pen, numbered and in this order.",
        "Keep the paper somewhere private and safe, like where you keep your passport.",
        "Do not take a photo or screenshot of them, and do not put them in an email, a note or a chat.",
        "A second copy in another safe place is a good idea.",
        "This app does not keep your key: you use these words to sign in each time.",
    ).forEach { line ->
        Text(
            "▸ $line",
            color = Seq1.display(0.70f),
            style = mono(11),
        )
    }
}

@Composable
private fun RecoverActionRowEmptyTwo(scope: RowScope) {
}

@Composable
private fun RecoverActionRowEmptyThree(scope: RowScope) {
}

@Composable
private fun RecoverActionRowSignIn(scope: RowScope) {
    Text(
        "Then sign in. Until then this says you are not added yet.",
        color = Seq1.display(0.5f),
        style = mono(11),
    )
}
