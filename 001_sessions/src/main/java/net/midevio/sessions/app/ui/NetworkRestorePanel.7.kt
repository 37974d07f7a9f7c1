/*
 * Renders a collapsible recovery card for putting the OS image onto a server over SSH. It shows
 * one of three views: a single rescue action while collapsed, the running job while no inspection
 * is showing, or otherwise the optional server listing, the connection fields and the inspection
 * result. Editing host, user or port clears the inspection, so the target picker and restore
 * control disappear until the box is inspected again. A status line below shows in every view.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.RescueRelay

@Composable
fun ColumnScope.NetworkRestorePanel(relay: RescueRelay?, app: AppHost, imageBase: String, verifyKey: String) {
    val scope = rememberCoroutineScope()
    RecoverCard(
        title = "Restore to Hetzner",
        summary = "Install the Seq1 OS image over SSH from this machine. It wipes the chosen target " +
            "disk, so you inspect the box and pick the target and stick yourself before anything happens.",
        openLabel = "Rescue a server",
        open = open,
        onToggle = { open = it },
    ) {
        // Copies the job into a local so the null check and the JobView call both see the same
        // value.
        val running = job
        if (!open) {
            RecoverActionRow(label = { Text("Rescue a server") }) {
                startRescueRow()
            }
        } else if (running != null && inspection == null) {
            // A running job replaces the form unless an inspection is showing.
            JobView(running, busy, { retryJob() }, {
                job = null
                inspection = null
                line = null
            })
        } else {
            // The listing appears only when the hetzner flag is set; a null list means nothing has
            // been fetched yet, so only the list action is offered.
            if (hetzner) {
                val listing = servers
                if (listing == null) {
                    RecoverActionRow(label = { Text("List servers") }) {
                        serverRescueRow()
                    }
                } else {
                    for (listed in listing) {
                        Row(
                            Modifier.fillMaxWidth().testTag("net-restore-server-${listed.ip}"),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // ifEmpty applies to the name alone. For example, an empty name,
                            // product "AX41" and dc "FSN1" give "AX41 FSN1", and the live box also
                            // gets "  (THIS BOX)".
                            val hardware = listed.name.ifEmpty { listed.product } + " ${listed.dc}" +
                                if (listed.liveBox) "  (THIS BOX)" else ""
                            Text(
                                "${listed.ip}  $hardware",
                                modifier = Modifier.weight(1f),
                                style = mono(11),
                                color = if (armed == "rescue-${listed.ip}") Seq1.amber300 else Seq1.display(0.7f),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2,
                            )
                            RecoverButton(
                                label = if (armed == "rescue-${listed.ip}") "CONFIRM" else "RESCUE",
                                testTag = "net-restore-rescue-${listed.ip}",
                                enabled = !busy,
                                tone = Tone.Danger,
                                onClick = { rescueServer(listed) },
                            )
                        }
                        // The explanation shows only under the armed row, with an extra restart
                        // warning when that row is the live box.
                        if (armed == "rescue-${listed.ip}") {
                            Text(
                                ((if (listed.liveBox) "That is the live box: rescue restarts it now. " else "") +
                                    "Tap CONFIRM, then approve in Amber: it restarts ${listed.ip} into Hetzner rescue."),
                                style = mono(10),
                                color = Seq1.amber300,
                            )
                        }
                    }
                }
            }
            // Clearing the inspection here, and in the user and port fields, keeps a shown
            // inspection tied to the connection details it was made with.
            PField(host, {
                host = it
                inspection = null
            }, "Server IP address", "net-restore-host")
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Column(Modifier.weight(1f)) {
                    PField(user, {
                        user = it
                        inspection = null
                    }, "ssh user (root)", "net-restore-user")
                }
                Column(Modifier.width(96.dp)) {
                    PField(port, {
                        port = it
                        inspection = null
                    }, "port", "net-restore-port")
                }
            }
            // Unlike the other fields, changing the password leaves the inspection in place, and
            // the field is masked.
            PField(password, { password = it }, "Rescue password", "net-restore-password", secret = true)
            RecoverActionRow(label = { Text("Inspect target") }) {
                inspectRow()
            }
            // The picker appears only after a successful inspect; armed == "restore" puts its
            // restore control into the confirm state.
            inspection?.let { box ->
                InspectionView(
                    box,
                    image,
                    target,
                    stick,
                    armed == "restore",
                    busy,
                    { target = it },
                    { stick = it },
                    { restore() },
                )
            }
        }
        // The line pairs message text with a problem flag: true gives amber text and the problem
        // tag, false the plain tag, in up to six lines.
        val shown = line
        if (shown != null) {
            Text(
                shown.first,
                modifier = Modifier.testTag(if (shown.second) "net-restore-problem" else "net-restore-line"),
                style = mono(11),
                color = if (shown.second) Seq1.amber300 else Seq1.display(0.7f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 6,
            )
        }
    }
}
