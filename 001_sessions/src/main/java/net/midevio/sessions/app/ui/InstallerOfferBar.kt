package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.recover.InstallerOfferer

/**
 * A slim strip while an installer copy is on offer, running, or finished. Shows nothing
 * while the copy is idle. Done/Failed get one close action.
 */
@Composable
fun InstallerOfferBar(offerer: InstallerOfferer) {
    // Each new offerer state recomposes the bar.
    val state by offerer.state.collectAsState()

    // Idle maps to null, and the early return then emits nothing, so no empty strip takes up
    // space.
    val (text, tone) = installerBarLine(state) ?: return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(tone.copy(alpha = 0.1f))
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .testTag("installer-offer-bar"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all width the actions leave, keeping them at the end. maxLines
        // caps a long Failed message at two lines.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = tone,
            maxLines = 2,
            style = mono(10, tracking = Track.wide),
        )
        // Copying falls to the else branch, so while a copy runs the bar offers no action and
        // cannot be dismissed.
        when (state) {
            is InstallerOfferer.State.Offered -> {
                Text(
                    text = "COPY",
                    color = tone,
                    style = mono(9, tracking = Track.widest),
                    modifier = Modifier
                        .clickable(role = Role.Button) { offerer.copy() }
                        .padding(start = 12.dp)
                        .testTag("installer-offer-copy"),
                )
                Text(
                    text = "NOT NOW",
                    color = Seq1.display(0.5f),
                    style = mono(9, tracking = Track.widest),
                    modifier = Modifier
                        .clickable(role = Role.Button) { offerer.notNow() }
                        .padding(start = 12.dp)
                        .testTag("installer-offer-not-now"),
                )
            }

            is InstallerOfferer.State.Done, is InstallerOfferer.State.Failed -> {
                // Close goes through the same notNow() call as declining the offer, so both end
                // the bar the same way.
                Text(
                    text = "CLOSE",
                    color = Seq1.display(0.5f),
                    style = mono(9, tracking = Track.widest),
                    modifier = Modifier
                        .clickable(role = Role.Button) { offerer.notNow() }
                        .padding(start = 12.dp)
                        .testTag("installer-offer-close"),
                )
            }

            else -> Unit
        }
    }
}

/** The bar's line: what is happening and the tone to say it in, or null when nothing to
 *  say. */
internal fun installerBarLine(state: InstallerOfferer.State): Pair<String, Color>? = when (state) {
    // Idle is the only state with no line. Failed is the only one shown in amber; every other line
    // uses teal.
    InstallerOfferer.State.Idle -> null

    is InstallerOfferer.State.Offered ->
        "COPY THE SESSIONS INSTALLERS TO ${state.volume.name.uppercase()}? FOR A RESTORE WITH NO INTERNET" to
            Seq1.teal

    is InstallerOfferer.State.Copying ->
        "COPYING THE SESSIONS INSTALLERS TO ${state.volume.name.uppercase()} · DON'T UNPLUG" to
            Seq1.teal

    is InstallerOfferer.State.Done ->
        "INSTALLERS COPIED TO ${state.volume.name.uppercase()} · SAFE TO UNPLUG" to
            Seq1.teal

    is InstallerOfferer.State.Failed ->
        "NOT COPIED TO ${state.volume.name.uppercase()} · ${state.message}" to
            Seq1.amber300
}
