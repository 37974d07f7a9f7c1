package net.midevio.sessions.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.core.NetInspection
import net.midevio.sessions.core.NetRestore

private lateinit var DiskShape: RoundedCornerShape

/**
 * Shows an inspected host's key, platform, disks and restore controls. All selection state is
 * hoisted: taps only report through the callbacks.
 */
@Composable
private fun InspectionView(
    i: NetInspection,
    image: RestoreImage.Pointer?,
    target: NetRestore.Disk?,
    stick: NetRestore.Disk?,
    armed: Boolean,
    busy: Boolean,
    onTarget: (NetRestore.Disk) -> Unit,
    onStick: (NetRestore.Disk) -> Unit,
    onRestore: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().testTag("net-restore-inspection"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("HOST KEY", style = mono(10, FontWeight.Bold, Track.widest), color = Seq1.display(0.45f))
        Text(
            "${i.hostKeyType} ${i.hostKey}", style = mono(11),
            color = Seq1.display(0.85f), modifier = Modifier.testTag("net-restore-hostkey"),
        )
        // The live-box suffix and amber colour mark the machine running this session, so it is not
        // chosen by mistake.
        Text(
            "${i.arch} · ${if (i.uefi) "UEFI" else "legacy BIOS"} · ${i.hostname}" +
                if (i.liveBox) " · THIS IS THE LIVE BOX" else "",
            style = mono(10),
            color = if (i.liveBox) Seq1.amber300 else Seq1.display(0.5f),
        )
        if (image != null) {
            Text(
                "Image ${image.version} (${RestoreImage.shortHash(image.sha256)}): " +
                    "signed by KESTREL and co-signed by you.",
                style = mono(10), color = Seq1.teal,
                modifier = Modifier.testTag("net-restore-image"),
            )
        }
        i.disks.forEach { d ->
            // The restore target takes precedence over the image disk.
            val role = when (d.serial) {
                target?.serial -> "ERASE + RESTORE ONTO"
                stick?.serial -> "IMAGE DISK"
                else -> null
            }
            Column(
                Modifier.fillMaxWidth()
                    .border(1.dp, if (role != null) Seq1.teal.copy(alpha = 0.5f) else Seq1.display(0.10f), DiskShape)
                    .padding(8.dp)
                    .testTag("net-restore-disk-${d.serial}"),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // An empty model reads "unknown model", kept to one line so long names do not
                // reflow the card.
                Text(
                    "${d.path}  ${d.gb} GB  ${d.model.ifEmpty { "unknown model" }}",
                    style = mono(11), color = Seq1.display(0.85f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // An empty serial reads "none".
                Text(
                    "serial ${d.serial.ifEmpty { "none" }}" +
                        (if (d.mounted) " · IN USE" else "") +
                        (if (role != null) " · $role" else ""),
                    style = mono(10),
                    color = if (role != null) Seq1.teal else Seq1.display(0.5f),
                )
                // Unusable disks are still listed but get no pick buttons, so they can never
                // become target or image disk.
                if (d.usable) {
                    Row {
                        Text(
                            "RESTORE ONTO", style = mono(10, FontWeight.Bold),
                            color = Seq1.display(0.6f),
                            modifier = Modifier.clickable(role = Role.Button) { onTarget(d) }
                                .padding(top = 4.dp, bottom = 4.dp, end = 16.dp)
                                .testTag("net-restore-pick-target-${d.serial}"),
                        )
                        Text(
                            "IMAGE HERE", style = mono(10, FontWeight.Bold),
                            color = Seq1.display(0.6f),
                            modifier = Modifier.clickable(role = Role.Button) { onStick(d) }
                                .padding(top = 4.dp, bottom = 4.dp)
                                .testTag("net-restore-pick-stick-${d.serial}"),
                        )
                    }
                }
            }
        }
        // The action row appears only when the inspection reports no blockers and an image pointer
        // is present.
        if (i.blockers.isEmpty() && image != null) {
            Spacer(Modifier.padding(top = 2.dp))
            // RESTORE is clickable only when armed, not busy, and both a target and an image disk
            // are chosen. The label names the target path and host only once armed with a target.
            RecoverActionRow(
                content = {
                    Text(
                        if (armed && target != null) "ERASE ${target.path} ON ${i.hostname} + RESTORE" else "ARM",
                        style = mono(10, FontWeight.Bold),
                        color = if (armed) Seq1.amber300 else Seq1.display(0.6f),
                    )
                },
                actions = {
                    val ready = armed && !busy && target != null && stick != null
                    Text(
                        "RESTORE", style = mono(10, FontWeight.Bold),
                        color = if (ready) Seq1.teal else Seq1.display(0.3f),
                        modifier = Modifier.clickable(enabled = ready, role = Role.Button) { onRestore() }
                            .testTag("net-restore-erase"),
                    )
                },
            )
        }
    }
}
