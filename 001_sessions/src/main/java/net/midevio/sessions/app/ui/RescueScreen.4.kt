/*
 * Draws one rescue host as a fixed-height bordered row: a left column holding the hostname and a
 * single status badge, a product and IP line, and a verification line, plus an OPEN button on the
 * right. Whether onOpen is null decides the verified look in one place: it sets the teal border,
 * the VERIFIED STICK line and the button, while null gives a dim border and an amber warning
 * instead. The caller passes in now, so the pairing expiry and the uptime text are both measured
 * against the same moment.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.core.RescueHost

private val RescueShape = RoundedCornerShape(6.dp)

/**
 * The Column fills the height left after the vertical padding (60 − 8 − 8 = 44dp), and
 * SpaceBetween spreads its three lines across that space.
 */
private val HostRowHeight = 60.dp

/**
 * Pass onOpen only for a host with a verified stick, because the same value drives the border
 * colour, the status line and whether the button appears.
 */
@Composable
private fun HostRow(h: RescueHost, now: Long, onOpen: (() -> Unit)? = null) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(HostRowHeight)
            .border(
                1.dp,
                if (onOpen != null) Seq1.teal.copy(0.35f) else Seq1.display(0.12f),
                RescueShape
            )
            .padding(start = 12.dp, top = 8.dp, end = 8.dp, bottom = 8.dp)
            .testTag("rescue-host-${h.id}"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this column all the width the OPEN button leaves free. fillMaxSize
        // makes it fill the row's height, so the first line sits at the top and the last at the
        // bottom.
        Column(
            // One node so TalkBack reads the row as a single line.
            Modifier
                .weight(1f)
                .fillMaxSize()
                .semantics(mergeDescendants = true) {},
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    h.host.hostname.ifBlank { "(no hostname)" },
                    // Takes the slack so a long hostname ellipsizes before the badge yields.
                    Modifier.weight(1f),
                    color = Seq1.display(0.90f),
                    style = mono(13, FontWeight.Bold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                // A pairing window that is still open outranks DRILL.
                val paired = h.granted_until?.takeIf { it > now }
                // At most one badge shows, checked in this order: boot "reinstall", boot "unlock",
                // an open pairing window, then drill. For example, a host with boot "unlock" and
                // an open pairing window shows only NEEDS UNLOCK.
                if (h.host.boot == "reinstall") {
                    Text(
                        "REINSTALLING", Modifier.testTag("rescue-reinstalling-${h.id}"),
                        color = Seq1.amber300,
                        style = mono(9, FontWeight.Bold, Track.widest)
                    )
                } else if (h.host.boot == "unlock") {
                    Text(
                        "NEEDS UNLOCK", Modifier.testTag("rescue-unlock-badge-${h.id}"),
                        color = Seq1.amber300,
                        style = mono(9, FontWeight.Bold, Track.widest)
                    )
                } else if (paired != null) {
                    // A granted_until equal to now already counts as expired, because takeIf
                    // requires it to be strictly greater.
                    Text(
                        "PAIRED · ${rescueClock(paired)}", color = Seq1.teal,
                        style = mono(9, FontWeight.Bold, Track.widest)
                    )
                } else if (h.drill) {
                    Text(
                        "DRILL", color = Seq1.lilac,
                        style = mono(9, tracking = Track.widest)
                    )
                }
            }
            // A blank product is dropped before joining, and IPs are separated by spaces. A
            // product with two IPs reads "product · ip1 ip2", and if both are empty the line shows
            // "—".
            Text(
                listOf(
                    h.host.product,
                    h.host.ips.joinToString(" ")
                ).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "—" },
                color = Seq1.display(0.60f),
                style = mono(10),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // When rescueAgo returns null, up is null and listOfNotNull drops it, so the line
            // reads just "VERIFIED STICK".
            val up = rescueAgo(h.connected_at, now)?.let { "up $it" }
            if (onOpen != null) {
                Text(
                    listOfNotNull("VERIFIED STICK", up).joinToString(" · "),
                    Modifier.testTag("rescue-verified-${h.id}"),
                    color = Seq1.teal,
                    style = mono(10, FontWeight.Bold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            } else {
                // No verified stick for this host: a warning, not an action.
                Text(
                    "NOT VERIFIED · write the stick again from Recover",
                    Modifier.testTag("rescue-unverified-${h.id}"),
                    color = Seq1.amber300,
                    style = mono(10, FontWeight.Bold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // Without onOpen there is no spacer and no button, so the text column takes the full row
        // width.
        if (onOpen != null) {
            Spacer(Modifier.width(8.dp))
            RescueButton(
                "OPEN", "rescue-open-${h.id}", accent = true, onClick = onOpen
            )
        }
    }
}

/**
 * Maps accent to Tone.Main and its absence to Tone.Plain, and passes the label, tag and click
 * handler to RecoverButton unchanged.
 */
@Composable
private fun RescueButton(label: String, tag: String, accent: Boolean = false, onClick: () -> Unit) =
    RecoverButton(label, tag, if (accent) Tone.Main else Tone.Plain, onClick = onClick)
