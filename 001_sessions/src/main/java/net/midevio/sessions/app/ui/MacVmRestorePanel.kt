package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.app.recover.RestoreImageDownload

/** The Mac-VM steps the operator walks once the image is attached: make the VM with
 *  a spare blank disk, boot the image, choose the restore, and (for a rehearsal) add
 *  the drill kernel arguments. */
val MAC_VM_STEPS: List<String> = listOf(
    "In UTM (or Parallels) make a UEFI virtual machine with 8 cores, 32 GB of memory and a SECOND, blank disk of at least 64 GB: that disk is the restore target.",
    "Attach the image below as a removable USB drive and boot it. The default entry is Rescue and erases nothing.",
    "Choose \"Restore the SEQ1 server\" and type the disk confirmation. For a rehearsal add the drill kernel arguments (seq1.drill=1 ...).",
)

/**
 * "Restore as a Mac VM" on the recovery path.
 *
 * Hidden unless [app] has `macVmRestore`. It offers the per-architecture restore image
 * for booting as a removable drive inside a virtual machine on this Mac, showing its
 * provenance and the steps.
 *
 * - [base]: the published per-architecture image directory; the architecture is read
 *   from it.
 * - [key]: the pinned key the image is checked against.
 */
@Composable
fun MacVmRestorePanel(
    app: AppHost,
    base: String = RestoreImage.BASE_ARM64,
    key: String = "ga2dzlHJZyyOE/bOEz8M4MbzEoFRMwTzflZkn+zY7HM=",
) {
    // Returning before any state is remembered means a build without macVmRestore never starts the
    // lookup effect.
    if (!app.macVmRestore) return // not shipped: zero chrome, zero network
    // The same arch feeds both the held lookup and the verify call, so they always look at the
    // same image.
    val arch = RestoreImage.archOf(base)
    val scope = rememberCoroutineScope()
    val held = remember { mutableStateOf<RestoreImage.Pointer?>(null) }
    val looked = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf<String?>(null) }
    val showSteps = remember { mutableStateOf(false) }
    // The shared per-architecture download.
    val dl by RestoreImageDownload.armState.collectAsState()

    // Read the held image on entry and after each download state change, off the main
    // thread: a download that landed flips the panel to "held".
    LaunchedEffect(dl) {
        // Keyed on dl, so each download state change cancels any lookup still running and starts a
        // fresh one. The last state always decides what is held.
        held.value = withContext(Dispatchers.IO) {
            RestoreImage.held(app.storageDir, app.identityPubkey, key, arch)
        }
        looked.value = true
    }

    RecoverCard(
        title = "RESTORE AS A MAC VIRTUAL MACHINE",
        tag = "mac-vm-restore",
    ) {
        Text(
            "Rebuild the server inside a virtual machine on this Mac, at full speed, " +
                "instead of on a new server. Needs UTM or Parallels and the YubiKey.",
            color = Seq1.display(0.8f), style = mono(12), modifier = Modifier.testTag("mac-vm-intro"),
        )

        val pointer = held.value
        // Only Busy counts as running. While awaiting a co-signature, SHOW IMAGE can still be
        // enabled and the fetch link stays visible.
        val inFlight = dl is RestoreImageDownload.State.Busy
        RecoverActionRow(
            text = {
                val line = when {
                    // Until the first lookup returns, the panel says it is looking rather than "no
                    // image", so a held image never briefly shows as missing.
                    !looked.value -> "Looking for the Mac VM image…"
                    // Only the first three words of the label and the first 8 characters of the
                    // digest are shown, to keep the line short.
                    pointer != null -> "Image ${pointer.version} · ${RestoreImage.label(pointer).split(" ").take(3).joinToString(" ")} · ${pointer.sha256.take(8)}"
                    dl is RestoreImageDownload.State.AwaitingCosign -> "The Mac VM image is waiting for your co-signature."
                    else -> "No Mac VM image on this Mac yet. It downloads by itself on Wi-Fi once published."
                }
                Text(
                    line, color = Seq1.display(0.6f), style = mono(11),
                    modifier = Modifier.testTag("mac-vm-held"),
                )
            },
            button = {
                // Enabled only once an image is held and no download is running.
                RecoverButton(
                    label = "SHOW IMAGE", tag = "mac-vm-show",
                    enabled = pointer != null && !inFlight,
                ) {
                    // Verify the cached image off the main thread, then reveal it so the
                    // user can attach it to a virtual machine they launch themselves.
                    note.value = "Checking the image…"
                    // The note was set before the launch, so "Checking…" shows at once, before the
                    // IO work begins.
                    scope.launch {
                        // A thrown check failure becomes the note, using its message. A null
                        // result means nothing is cached. A non-null value from revealFile becomes
                        // the note; otherwise the "checked" line is shown.
                        note.value = withContext(Dispatchers.IO) {
                            runCatching {
                                RestoreImage.verifyCached(
                                    storage = app.storageDir,
                                    pubkey = app.identityPubkey,
                                    key = key,
                                    arch = arch,
                                )
                            }.fold(
                                onSuccess = { cached ->
                                    if (cached == null) {
                                        "No image on this Mac yet. Tap FETCH NOW."
                                    } else {
                                        // File manager / UTM import sheet: attach to the VM.
                                        app.revealFile(cached.file)
                                            ?: "Checked against its signature. Attach this file to the VM."
                                    }
                                },
                                onFailure = { it.message ?: "The image failed its check." },
                            )
                        }
                    }
                }
            },
        )

        // A note from SHOW IMAGE wins over the download's own line and progress.
        val dv = downloadView(dl, fetchedHere = true, holdsImage = pointer != null)
        // A SHOW IMAGE note always wins, drawn at 0.7; otherwise the download view supplies the
        // text (first) and colour (third), and null means neither has anything to say.
        val foot = note.value?.let { it to Seq1.display(0.7f) } ?: dv?.let { it.first to it.third }
        // A progress bar appears only while the download reports progress and no note is set. In
        // every other case the status line shows, falling back to the hint at 0.5.
        if (dv?.second != null && note.value == null) ProgressSlot(dv.first, dv.second!!, "mac-vm-download")
        else StatusSlot(
            foot?.first
                ?: "Tap SHOW IMAGE to find the checked file, then attach it to the VM.",
            "mac-vm-status", foot?.second ?: Seq1.display(0.5f),
        )

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            RecoverLink(
                label = if (showSteps.value) "HIDE STEPS" else "STEPS", tag = "mac-vm-steps-toggle",
            ) { showSteps.value = !showSteps.value }
            // Start or resume the shared download now; hidden while one is running.
            if (!inFlight) {
                // RESUME and FETCH NOW make the same start call; only the label differs after a
                // failure.
                RecoverLink(
                    label = if (dl is RestoreImageDownload.State.Failed) "RESUME" else "FETCH NOW",
                    tag = "mac-vm-fetch",
                ) { fetchImage(app, base, key, note) }
            }
        }
        if (showSteps.value) {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.testTag("mac-vm-steps"),
            ) {
                MAC_VM_STEPS.forEachIndexed { i, step ->
                    Text("${i + 1}. $step", color = Seq1.display(0.85f), style = mono(12))
                }
            }
        }
    }
}

/** Start (or resume) the shared per-architecture Mac VM image download, clearing any
 *  note first. */
private fun fetchImage(
    app: AppHost,
    base: String,
    key: String,
    note: MutableState<String?>,
) {
    // The note is cleared first because a non-null note hides the download's progress and status.
    // Leaving an old note would mask the fetch just started.
    note.value = null
    RestoreImageDownload.start(app, base, key)
}
