/*
 * Renders a Compose card that drives a drive restore through a runner object and picks its body
 * from the runner's current phase. The panel collects the runner's state flows, marks the runner
 * visible and starts it while the card is shown, and sends every button back to runner calls such
 * as restore, pin and cancel. The PIN entry keeps its own digit buffer and passes it up only once
 * at least six digits are typed. The failure block shows the last failed run's output with copy
 * and reveal actions, and a small helper formats byte counts for the progress line.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.MutableStateFlow
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.CrucialRestore
import net.midevio.sessions.app.recover.CrucialRestore.Drive
import net.midevio.sessions.app.recover.CrucialRestore.Phase
import net.midevio.sessions.app.recover.CrucialRun
import net.midevio.sessions.app.recover.CrucialRunner
import net.midevio.sessions.app.recover.YubiKeyUnlock

/**
 * The Crucial backup drive card: finds the drive, unlocks it with the YubiKey PIN, runs the
 * restore with per-stage progress, and keeps a failed run's output copyable. Without a runner
 * the card renders nothing.
 */
@Composable
fun CrucialRestorePanel(app: AppHost, runner: CrucialRunner? = remember { CrucialRun.install(app) }) {
    // With a null runner the function returns before collecting any flow or starting any effect,
    // so nothing is drawn and no runner is started.
    val run = runner ?: return
    // Each flow is collected separately, and a new value from any one of them recomposes the whole
    // card.
    val probe by run.probe.collectAsState()
    val phase by run.phase.collectAsState()
    val note by run.note.collectAsState()
    val ykSession by run.yk.collectAsState()
    val bytes by run.bytes.collectAsState()
    val failure by run.failure.collectAsState()

    // Watch for the drive while the card is shown.
    DisposableEffect(run) {
        // Visible is raised before start and lowered on dispose, so it is true exactly while the
        // card is in the composition; a different runner instance disposes the old effect and runs
        // this again.
        run.visible = true
        run.start()
        onDispose { run.visible = false }
    }
    // tick runs in a coroutine tied to the composition and is cancelled when the card leaves or
    // the runner changes.
    LaunchedEffect(run) { run.tick() }

    fun restore(drive: Drive) { run.restore(drive) }

    // Delegated state is copied into locals so the when branches can smart-cast the phase and read
    // the key session without re-reading the flows.
    val yk = ykSession
    val p = phase
    // While a new run is unlocking or running, the stale failure block below is hidden.
    val restoring = p is Phase.Running || p is Phase.Unlocking

    RecoverCard("CRUCIAL DRIVE: A RESTORED COPY OF EVERYTHING", "crucial-restore") {
        Text("Plug in the Crucial drive and it is rebuilt from the backups into its own encrypted " +
                "folder, which also proves the backups work. The Start9 backups on it are never " +
                "touched. Needs the YubiKey.",
            modifier = Modifier.testTag("crucial-restore-intro"), color = Seq1.display(0.8f),
            style = mono(12))

        when (p) {
            is Phase.Unlocking -> {
                // With no key session, a remembered flow that only ever holds Working is collected
                // instead, so the PIN field stays hidden until a session asks for it.
                val status by (yk?.state ?: remember { MutableStateFlow<YubiKeyUnlock.State>(YubiKeyUnlock.State.Working) })
                    .collectAsState()
                // Only EnterPin swaps the row for the PIN field; every other key state keeps the
                // cancel row with the first nine characters of the drive uuid.
                if (status is YubiKeyUnlock.State.EnterPin) {
                    CrucialPinEntry(
                        onSubmit = { run.pin(it) }, onCancel = { run.cancel() })
                } else {
                    RecoverActionRow(
                        text = { Text("Drive ${p.drive.uuid.take(9)} · opening the key",
                            color = Seq1.display(0.85f), style = mono(11)) },
                        button = {
                            RecoverButton("CANCEL", "crucial-restore-cancel", Tone.Plain,
                                onClick = { run.cancel() })
                        },
                    )
                }
                StatusSlot(yubiKeyLine(status, true), "crucial-restore-status")
            }

            is Phase.Running -> {
                // The step count is capped at the stage count so the text never reads past the
                // last stage, e.g. done 7 with 6 stages shows "step 6 of 6".
                RecoverActionRow(
                    text = { Text("Restoring · step ${p.done.coerceAtMost(CrucialRestore.STAGES.size)} of " +
                            "${CrucialRestore.STAGES.size}", color = Seq1.display(0.85f), style = mono(11)) },
                    button = {
                        RecoverButton("STOP", "crucial-restore-stop", Tone.Danger,
                            onClick = { run.cancel() })
                    },
                )
                // The bar uses the uncapped count, so 3 of 6 stages draws 0.5.
                RecoverProgress(p.done.toFloat() / CrucialRestore.STAGES.size)
                // With a byte pair (d, t) the stage text before its first colon gets sizes
                // appended, e.g. d = 536870912 and t = 2147483648 give "512 MB of 2.0 GB (25%)"
                // with the percentage truncated by Long division; with no pair the stage line is
                // shown unchanged.
                StatusSlot(
                    bytes?.let { (d, t) ->
                        "${p.line.substringBefore(":")}: ${crucialMb(d)} of ${crucialMb(t)} (${d * 100 / t}%)"
                    } ?: p.line, "crucial-restore-status")
                Text("Do not unplug the drive until this says it is safe.",
                    color = Seq1.amber300, style = mono(10))
            }

            is Phase.Finished -> {
                val r = p.report
                // A failed report prefers its fatal text, then the first stage whose result starts
                // with neither "pass" nor "skipped", shown with its stage label, and finally
                // points at last-run.json; RUN AGAIN restarts on the same drive.
                RecoverActionRow(
                    text = {
                        Text(if (r.passed) "Restored. Every stage passed." else
                            "The restore did not finish: ${r.fatal ?: r.stages.entries
                                .firstOrNull { !it.value.startsWith("pass") && !it.value.startsWith("skipped") }
                                ?.let { "${CrucialRestore.stageLabel(it.key)}: ${it.value}" }
                                ?: "see last-run.json on the drive"}",
                            color = if (r.passed) Seq1.teal else Seq1.amber300,
                            maxLines = 3, style = mono(11))
                    },
                    button = {
                        RecoverButton("RUN AGAIN", "crucial-restore-again", Tone.Plain,
                            onClick = { restore(p.drive) })
                    },
                )
                // The comparison line appears only when the report carries one.
                r.gapLine?.let { StatusSlot("Compared with the live server: $it", "crucial-restore-gaps") }
                // Both the text and its colour follow safeToUnplug, so a report that did not
                // confirm the other backups keeps the warning in amber.
                StatusSlot(if (r.safeToUnplug)
                        "Start9 backups checked: unchanged. Safe to unplug the drive now."
                    else "The Start9 backup check did not pass. Leave the drive plugged in and " +
                        "tell Dana before unplugging.",
                    "crucial-restore-unplug",
                    if (r.safeToUnplug) Seq1.teal else Seq1.amber300)

            }

            else -> {
                // Every remaining phase lands here, and only Found supplies a drive, so Failed and
                // any other phase show the probe advice with a disabled RESTORE button.
                val found = p as? Phase.Found
                val drive = found?.drive
                RecoverActionRow(
                    text = {
                        Text(drive?.let {
                            // An unlabelled drive gets hedged wording, with size and filesystem
                            // appended only when known.
                            val label = if (it.labelled) "Crucial drive" else "Possibly the Crucial drive"
                            "$label ${it.uuid.take(9)}${it.size?.let { s -> " · $s" } ?: ""}" +
                                (it.fstype?.let { f -> " · $f" } ?: "")
                        } ?: CrucialRestore.advice(probe),
                            modifier = Modifier.testTag("crucial-restore-state"),
                            color = Seq1.display(if (drive != null) 0.85f else 0.6f),
                            maxLines = 3, style = mono(11))
                    },
                    button = {
                        if (drive != null) RecoverButton("RESTORE", "crucial-restore-go",
                            onClick = { restore(drive) })
                        // No drive yet: the button stays, disabled.
                        else RecoverButton("RESTORE", "crucial-restore-go", enabled = false, onClick = {})
                    },
                )
                val fail = (p as? Phase.Failed)?.message
                // The status prefers the failure message, then the runner's note, then text chosen
                // by drive state; with no drive the probe advice appears only when vmReady is
                // false, so a null probe falls through to the generic line.
                StatusSlot(
                    fail ?: note ?: when {
                        drive != null && !drive.labelled -> "macOS cannot read this drive's " +
                            "label; the restore VM checks it is CRUCIAL-BACKUP before writing " +
                            "anything."
                        drive != null -> "Runs in a small Linux VM built into this app. macOS asks " +
                            "for your Mac password once to hand it the drive. Nothing is formatted."
                        else -> CrucialRestore.advice(probe).takeIf { probe?.vmReady == false }
                            ?: "Runs in a small Linux VM built into this app. Nothing is formatted."
                    },
                    "crucial-restore-status",
                    if (fail != null) Seq1.amber300 else Seq1.display(0.5f))
            }
        }

        // The failure block persists after a run fails until a new unlock or restore begins;
        // copying prefers the runner's log text and falls back to the failure's own text.
        val f = failure
        if (f != null && !restoring) {
            CrucialFailureBlock(f,
                onCopy = { app.copyToClipboard(run.logText() ?: f.text()) },
                onReveal = { run.revealLog() })
        }
    }
}

/**
 * The failed run's summary, the tail of its output, where its log was kept, and the
 * COPY LOG / REVEAL LOG controls.
 */
@Composable
fun CrucialFailureBlock(f: CrucialRestore.Failure, onCopy: () -> Unit, onReveal: () -> Unit) {
    Text(f.summary(), modifier = Modifier.testTag("crucial-restore-failure"), color = Seq1.amber300,
        style = mono(11))
    // An empty tail is omitted entirely; otherwise at most 20 lines are drawn.
    if (f.tail.isNotEmpty()) {
        Text(f.tail.joinToString("\n"), modifier = Modifier.testTag("crucial-restore-failure-tail"),
            color = Seq1.display(0.6f), maxLines = 20, style = mono(9))
    }
    RecoverActionRow(
        text = {
            Text(f.logDir?.let { "Log kept in $it" } ?: "No log file was kept.",
                modifier = Modifier.testTag("crucial-restore-failure-dir"),
                color = Seq1.display(0.5f), maxLines = 2, style = mono(9))
        },
        button = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                RecoverButton("COPY LOG", "crucial-restore-copy-log", Tone.Plain, onClick = onCopy)
                // REVEAL LOG is disabled when no log directory was kept, while COPY LOG is always
                // enabled.
                RecoverButton("REVEAL LOG", "crucial-restore-reveal-log", Tone.Plain, f.logDir != null, onReveal)
            }
        },
    )
}

/**
 * The YubiKey PIN field for this card's own unlock. Submits on CONTINUE or the keyboard's done
 * action once at least six digits are in; CANCEL hands back to the caller.
 */
@Composable
fun CrucialPinEntry(onSubmit: (String) -> Unit, onCancel: () -> Unit) {
    // The buffer is remembered per composition, so leaving and re-entering the PIN state starts it
    // empty.
    val pin = remember { mutableStateOf("") }
    // Focus the field as soon as it appears.
    val focus = remember { FocusRequester() }
    // runCatching swallows any exception from the focus request, such as one thrown if the field
    // is not yet attached.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Fewer than six characters makes submit do nothing, so Enter, done and CONTINUE are all
    // quiet; the field is cleared before onSubmit so the digits do not stay in state.
    fun submit() { if (pin.value.length >= 6) { val p = pin.value; pin.value = ""; onSubmit(p) } }
    // Input is cut to eight characters, and a KeyDown Enter is consumed and routed to submit even
    // when too short.
    RecoverActionRow(
        text = {
            BasicTextField(value = pin.value, onValueChange = { pin.value = it.take(8) },
                textStyle = mono(13).copy(color = Seq1.display(0.9f)),
                singleLine = true, visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = YubiKeyPinKeyboard,
                keyboardActions = KeyboardActions(onDone = { submit() }),
                cursorBrush = SolidColor(Seq1.teal),
                modifier = Modifier.tracksTextFocus().focusRequester(focus).testTag("crucial-restore-pin")
                    .onPreviewKeyEvent { e ->
                        if (e.type == KeyEventType.KeyDown && e.key == Key.Enter) { submit(); true } else false
                    },
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The hint shows only while the buffer is empty and sits under the text
                        // drawn by inner.
                        if (pin.value.isEmpty()) Text("YubiKey PIN", color = Seq1.display(0.25f), style = mono(13))
                        inner()
                    }
                })
        },
        button = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The enabled check uses the same six-character threshold as submit.
                RecoverButton("CONTINUE", "crucial-restore-continue",
                    enabled = pin.value.length >= 6, onClick = { submit() })
                RecoverButton("CANCEL", "crucial-restore-cancel", Tone.Plain, onClick = onCancel)
            }
        },
    )
}

/**
 * At or above 1 shl 30 bytes the value prints with one decimal in GB, e.g. 1610612736 gives "1.5
 * GB"; below it whole MB come from shifting right 20, so 1572864 gives "1 MB".
 */
fun crucialMb(b: Long): String =
    if (b >= 1 shl 30) "%.1f GB".format(b / (1 shl 30).toDouble()) else "${b shr 20} MB"
