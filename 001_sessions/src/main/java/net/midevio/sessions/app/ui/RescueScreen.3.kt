/*
 * Builds parts of the rescue screen: a header whose trailing slot shows a status chip or a sign-in
 * button chosen from a RelayState, a dimmed monospace section label, and a bordered placeholder
 * row for when no host is listed. The header hands its chosen chip to RecoverHeader as trailing
 * content. The placeholder uses the file's shared corner shape and row height.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.R

@Composable
private fun RescueHeader(
    title: String,
    backLabel: String,
    backTag: String,
    onBack: () -> Unit,
    state: RelayState,
    onSignIn: (() -> Unit)? = null,
) {
    RecoverHeader(title, backLabel, backTag, onBack) {
        val ss = state.session
        // Branches are tried in order and the first match wins, so an authenticated user with an
        // unreachable relay sees "offline" even if the session is Active.
        when {
            !state.sessionsReachable && state.authenticated ->
                StatusChip(stringResource(R.string.relay_offline), active = false)
            ss is RescueSession.Active && state.sessionsReachable ->
                StatusChip(stringResource(R.string.sessions_active), active = true, pulse = true)
            // Reached when the relay is reachable but the session is not RescueSession.Active.
            state.sessionsReachable ->
                StatusChip(stringResource(R.string.sessions_inactive), active = false)
            state.authenticated ->
                StatusChip(stringResource(R.string.sessions_fetching), active = true)
            // Reached only when the relay is unreachable and the user is not authenticated;
            // without a callback the header falls back to the "checking" chip.
            onSignIn != null ->
                Button(
                    onClick = onSignIn,
                ) { Text(stringResource(R.string.sign_in_button)) }
            else ->
                StatusChip(stringResource(R.string.checking_relay), active = false)
        }
    }
}

@Composable
private fun SectionLabel(text: String) {
    val widest = Track.widest
    Text(
        text = text,
        color = Seq1.display(0.45f),
        style = mono(10, FontWeight.Bold, widest),
    )
}

private val RescueShape = RoundedCornerShape(3.dp)

/** Height of a host / session row. */
private val HostRowHeight = 64.dp

@Composable
private fun EmptyHostRow(loaded: Boolean) {
    val modifier = Modifier
        .fillMaxWidth()
        .height(HostRowHeight)
        .border(1.dp, Seq1.display(0.08f), RescueShape)
        .padding(horizontal = 12.dp)
    // The test tag is applied only once loaded, so a lookup by "rescue-none" matches the empty
    // result and never the "Looking…" text.
    Box(
        modifier = if (loaded) modifier.testTag("rescue-none") else modifier,
        contentAlignment = Alignment.CenterStart,
    ) {
        // Two lines with an ellipsis keep the longer message inside the fixed 64 dp row height.
        Text(
            text = if (!loaded) "Looking…"
            else "None yet. A server booted from the stick appears here a few seconds after it reaches the network.",
            color = Seq1.display(0.45f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = mono(11),
        )
    }
}
