/*
 * Shows one rescue server: a status card, a list of shell actions sent over a terminal session,
 * and the session's rendered output. The session's screens flow through one pipeline that stores
 * the raw text and renders blocks on a background dispatcher. The raw text is searched for the
 * reinstall plan line that matches the current request tag. Taps go through run, which arms,
 * confirms or sends; state such as the armed action, the pending tag and the last status is
 * remembered per host id. Reinstall needs the plan first, then an arm tap, then a confirm tap.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.RescueE2e
import net.midevio.sessions.core.RescueHost
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.TerminalPalette
import net.midevio.sessions.core.TerminalRenderer
import net.midevio.sessions.core.TerminalSession

/**
 * Rescue screen for one server: its status, its actions and the live
 * output of its terminal.
 *
 * Reinstall is the one action with no one-tap form: it first runs the
 * agent's read-only plan command, shows the disk that would be erased
 * (parsed by [parseReinstallPlan]), and only a later CONFIRM tap sends
 * the erase command, by serial number.
 */

val RESCUE_ACTIONS = listOf(
    RescueAction(
        id = "disks", title = "Check disks",
        detail = "Lists the disks and their health. Changes nothing.",
        command = "clear; lsblk -o NAME,SIZE,MODEL,FSTYPE,MOUNTPOINTS; " +
            """for d in /dev/nvme?n1 /dev/sd?; do [ -b "${'$'}d" ] && echo "== ${'$'}d" && """ +
            "smartctl -H \"${'$'}d\" | tail -n 2; done",
    ),
    RescueAction(
        id = "mount", title = "Open the installed system",
        detail = "Mounts its own disk at /target so files can be fixed.",
        command = "clear; seq1-rescue-agent mount && df -h /target /target/boot 2>/dev/null",
    ),
    RescueAction(
        id = "repair", title = "Repair shell",
        detail = "A root shell inside the installed system, in the terminal.",
        command = "clear; seq1-rescue-agent chroot",
        terminal = true,
    ),
    RescueAction(
        id = "restart", title = "Restart into the installed system",
        detail = "Starts it from its own disk once. The stick stays first.",
        // Unmount first, then find the "Ubuntu" boot entry, set it as the
        // one-shot BootNext and reboot.
        command = "clear; seq1-rescue-agent umount 2>/dev/null; " +
            "n=${'$'}(efibootmgr | sed -n 's/^Boot\\([0-9A-Fa-f]\\{4\\}\\)\\* *[Uu]buntu.*/\\1/p' | head -n 1); " +
            "if [ -n \"${'$'}n\" ]; then efibootmgr -q -n \"${'$'}n\" " +
            "&& echo 'Restarting into the installed system...' && systemctl reboot; " +
            "else echo 'No Ubuntu boot entry found: take the stick out and restart the server.'; fi",
        confirm = true,
    ),
    RescueAction(
        id = "reinstall", title = "Reinstall (erase and restore)",
        detail = "Wipes the disk and restores SEQ1 from the stick. Shows the disk first.",
        command = "",
        confirm = true, reinstall = true,
    ),
)

private val ANSI = Regex("")

/** The agent's plan line: tag, size in GB, model, serial, device path.
 *  The serial and path fields admit no shell metacharacters. */
private val PLAN_LINE = Regex(
    "^SEQ1-REINSTALL-PLAN\\|([A-Za-z0-9]{1,16})\\|(\\d{1,7})\\|([^|]{0,200})\\|" +
        "([A-Za-z0-9._-]{1,64})\\|(/dev/[A-Za-z0-9/_-]{1,64})\\s*$"
)

/** The newest plan line with this [tag] in [screen], or null. */
fun parseReinstallPlan(screen: String, tag: String): ReinstallPlan? =
    ANSI.replace(screen, "").lines()
        .asReversed()
        .firstNotNullOfOrNull { line ->
            val m = PLAN_LINE.find(line.trimEnd()) ?: return@firstNotNullOfOrNull null
            // groupValues[0] is the whole match, so the five captured fields start at index 1.
            val v = m.groupValues
            // A plan line from an earlier request carries another tag and is skipped, so only the
            // current request's output can arm the erase.
            if (v[1] != tag) return@firstNotNullOfOrNull null
            // Size is at most 7 digits, so toLong cannot overflow. For example,
            // "SEQ1-REINSTALL-PLAN|abc23|512|Disk A |SN9|/dev/sda" gives 512 GB, model "Disk A",
            // serial "SN9" and path /dev/sda. The search runs from the last screen line upward, so
            // the newest matching line wins.
            ReinstallPlan(v[1], v[2].toLong(), v[3].trim(), v[4], v[5])
        }

// Read-only plan first; the confirm step sends the serial from the plan.
fun reinstallPlanCommand(tag: String): String = "clear; seq1-rescue-agent reinstall plan --tag $tag"

/**
 * The serial can only hold letters, digits, dot, underscore and hyphen, because PLAN_LINE admits
 * nothing else in that field.
 */
fun reinstallConfirmCommand(p: ReinstallPlan): String =
    "clear; seq1-rescue-agent reinstall --confirm ERASE --serial ${p.serial}"

/**
 * The tag is 10 characters from a 32-letter alphabet without l, o, 0 and 1. That makes 2^50
 * values, and each one fits the 1–16 alphanumeric tag field of PLAN_LINE.
 */
private fun newTag(): String {
    val alphabet = "abcdefghijkmnpqrstuvwxyz23456789"
    return (1..10).map { alphabet.random() }.joinToString("")
}

@Composable
fun RescueServer(
    app: AppHost,
    relay: RescueRelay,
    h: RescueHost,
    chan: RescueE2e.Channel,
    wide: Boolean,
    onBack: () -> Unit,
) {
    // Keyed on both host and channel, so a new encrypted channel gets a new TerminalSession.
    val term = remember(h.id, chan) { TerminalSession(relay.api, h.id, chan) }

    // Terminal mode replaces this screen; back returns to it.
    var showTerminal by remember(h.id) { mutableStateOf(false) }
    // In terminal mode the rest of this composable is not composed, and both system back and the
    // terminal's own close return here.
    if (showTerminal) {
        PlatformBackHandler { showTerminal = false }
        RescueTerminal(term, h) { showTerminal = false }
        return
    }

    val scope = rememberCoroutineScope()
    // Screens are turned into blocks off the main thread; the raw screen
    // is kept for finding the reinstall plan line. Keyed on the terminal, so a new channel's
    // session is the one read.
    val renderer = remember(h.id) { TerminalRenderer(TerminalPalette.dark) }
    val rawScreen = remember(h.id) { MutableStateFlow("") }
    // distinctUntilChanged skips repeated screens and conflate drops screens the renderer has not
    // reached yet. flowOn moves the reading, the raw-text store and the rendering to
    // Dispatchers.Default. Until the first screen arrives, blocks is empty.
    val blocks by remember(term) {
        term.screens()
            .distinctUntilChanged()
            .conflate()
            .onEach { rawScreen.value = it }
            .map { screen -> renderer.render(screen) }
            .flowOn(Dispatchers.Default)
    }.collectAsState(initial = emptyList())
    val raw by rawScreen.collectAsState()
    // Tag of the pending reinstall plan request.
    var reTag by remember(h.id) { mutableStateOf<String?>(null) }
    // With no pending tag the plan is null, so clearing reTag alone returns the reinstall row to
    // SHOW DISK.
    val plan = remember(raw, reTag) { reTag?.let { parseReinstallPlan(raw, it) } }
    // Forget a shown plan after 9 minutes.
    LaunchedEffect(plan) {
        // Each new plan value restarts the 9-minute timer, and clearing reTag then drops the plan.
        if (plan != null) {
            kotlinx.coroutines.delay(9 * 60_000L)
            reTag = null
        }
    }

    val connected by term.connected.collectAsState()
    // These boot states replace the action list with the reinstall progress or the unlock cards.
    val reinstalling = h.host.boot == "reinstall"
    val unlocking = h.host.boot == "unlock"
    // Offline only once the connection has been down for 3 seconds.
    var offline by remember(h.id) { mutableStateOf(false) }
    // A new connected value cancels the pending delay. A 2-second drop therefore never shows
    // offline, while a 4-second drop does.
    LaunchedEffect(connected) {
        if (connected) {
            offline = false
        } else {
            kotlinx.coroutines.delay(3_000)
            offline = true
        }
    }

    // The two-tap confirm: first tap arms, second tap sends. An arm
    // expires after 8 s, or 60 s for reinstall.
    var armed by remember(h.id) { mutableStateOf<String?>(null) }
    // Only one action id can be armed, so arming a second action disarms the first, and each new
    // value restarts the timer.
    LaunchedEffect(armed) {
        if (armed != null) {
            kotlinx.coroutines.delay(if (armed == "reinstall") 60_000L else 8_000L)
            armed = null
        }
    }
    // Holds the message and whether it is an error; while null, the status text is derived from
    // the connection and boot state.
    var status by remember(h.id) { mutableStateOf<Pair<String, Boolean>?>(null) }

    // A failed submit is caught by runCatching and becomes the amber error message instead of the
    // caller's text.
    fun send(command: String, sent: String): Job =
        scope.launch {
            status = runCatching { term.submit(command) }
                .fold({ sent to false }, { "Could not reach the server. Check it is still connected." to true })
        }

    // Reinstall: the first tap prints the plan, the next arms, and the one
    // after sends the confirm command with the serial the plan printed.
    fun run(a: RescueAction) {
        if (a.reinstall) {
            // With no plan, any arm is dropped and a fresh tag is sent, so output from an older
            // plan request cannot match.
            if (plan == null) {
                armed = null
                val t = newTag()
                reTag = t
                send(reinstallPlanCommand(t), "Reinstall: finding the disk it would erase. Nothing is erased.")
            } else if (armed == a.id) {
                armed = null
                // Clearing the tag makes the plan null, so a second confirm cannot be sent from
                // the same plan.
                reTag = null
                send(reinstallConfirmCommand(plan), "Reinstall confirmed. The server restarts into its installer and comes back here as REINSTALLING.")
            } else {
                armed = a.id
            }
            return
        }
        // Confirm actions need two taps; a first tap on a different action moves the arm to it.
        if (a.confirm && armed != a.id) {
            armed = a.id
            return
        }
        // Any sent action also drops a pending arm on another action.
        armed = null
        scope.launch {
            // The terminal opens only after submit succeeds, so a failed send leaves the error
            // visible on this screen.
            status = runCatching { term.submit(a.command) }
                .fold({ "${a.title}: sent. The output is below." to false },
                      { "Could not reach the server. Check it is still connected." to true })
            // A terminal service: switch to the terminal, but only once the
            // command was sent.
            if (status?.second == false && a.terminal) showTerminal = true
        }
    }

    Column(Modifier.fillMaxSize().background(Seq1.stone900).testTag("rescue-server")) {
        // The hostname, or the id when it has none.
        RescueHeaderFor(
            (h.host.hostname.ifBlank { h.id }).uppercase(),
            offline,
            onBack,
        )

        // weight(1f) gives this box all the height left under the header.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopCenter) {
            // On a wide window the column is capped at 600 dp and centered.
            Column(
                (if (wide) Modifier.widthIn(max = 600.dp) else Modifier)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Blank product and address parts are dropped before joining. With neither
                // present, the line reads "Connected".
                RecoverCard("SERVER", "rescue-server-card") {
                    RecoverActionRow(
                        text = {
                            Text(
                                listOf(h.host.product, h.host.ips.joinToString(" "))
                                    .filter { it.isNotBlank() }
                                    .joinToString(" \u00b7 ")
                                    .ifBlank { "Connected" } + "\nVerified stick \u00b7 end-to-end encrypted",
                                maxLines = 3, overflow = TextOverflow.Ellipsis,
                                style = mono(11), color = Seq1.display(0.6f),
                            )
                        },
                    ) { RecoverButton("TERMINAL", "rescue-open-terminal") { showTerminal = true } }
                    // Precedence: the last send result, then offline, then reinstalling, then
                    // unlocking, then the default hint.
                    val statusText = when {
                        status != null -> status!!.first
                        offline -> "Not connected. The grant may have ended: go back and tap OPEN again."
                        reinstalling -> "Reinstalling. The installer's steps appear below; it restarts into SEQ1 when done."
                        unlocking -> "Its disk is encrypted: unlock it below."
                        else -> "Pick an action, or open the terminal."
                    }
                    // Amber marks both a failed send and an offline connection.
                    val isError = status?.second == true
                    StatusSlot(
                        statusText, "rescue-server-status",
                        color = if (isError || offline) Seq1.amber300 else Seq1.display(0.5f),
                    )
                }

                if (unlocking) {
                    // The unlock cards submit through the same session and report into this
                    // screen's status slot.
                    DiskUnlockCards(app, term) { status = it }
                }

                // The action list is hidden while the server boots into its installer or waits for
                // a disk unlock.
                if (!reinstalling && !unlocking) {
                    RecoverCard("ACTIONS", "rescue-actions") {
                        for (a in RESCUE_ACTIONS) {
                            RecoverActionRow(
                                text = {
                                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                        Text(
                                            a.title, style = mono(12),
                                            color = Seq1.display(
                                                if (a.unavailableBecause == null) 0.9f else 0.5f),
                                        )
                                        // The reinstall row's text follows its three stages: armed
                                        // with plan, plan shown, plan requested. Only after these
                                        // come the generic arm, unavailable and plain texts.
                                        val detail = when {
                                            a.reinstall && plan != null && armed == a.id ->
                                                "Tap CONFIRM to erase ${plan.gb} GB ${plan.model.ifBlank { "disk" }} and restore SEQ1."
                                            a.reinstall && plan != null ->
                                                "Erases ${plan.gb} GB ${plan.model.ifBlank { "unknown model" }} · serial ${plan.serial} (${plan.path})."
                                            // Still finding the disk.
                                            a.reinstall && reTag != null -> "Finding the disk. Its details appear here and below."
                                            armed == a.id -> "Tap again to confirm."
                                            // Unavailable rows say why.
                                            a.unavailableBecause != null ->
                                                "${a.detail} ${a.unavailableBecause}"
                                            else -> a.detail
                                        }
                                        Text(
                                            detail,
                                            style = mono(10), maxLines = 2,
                                            overflow = TextOverflow.Ellipsis,
                                            color = if (armed == a.id) Seq1.amber300
                                                else Seq1.display(0.45f),
                                        )
                                    }
                                },
                            ) {
                                // The test tag follows the action id, for example
                                // rescue-action-disks.
                                val op = "rescue-action-${a.id}"
                                // Reinstall shows SHOW DISK until a plan exists and ERASE until
                                // armed. Only then does it fall through to CONFIRM. SHOW DISK,
                                // ERASE and RUN are disabled while disconnected.
                                when {
                                    // Show the disk first, then erase.
                                    a.reinstall && plan == null ->
                                        RecoverButton("SHOW DISK", op, Tone.Plain, enabled = connected) {
                                            run(a)
                                        }
                                    a.reinstall && armed != a.id ->
                                        RecoverButton("ERASE", op, Tone.Danger, enabled = connected) {
                                            run(a)
                                        }
                                    // The inert forms share the slot; the detail text says why.
                                    a.unavailableBecause != null ->
                                        RecoverButton("SOON", op, enabled = false) {}
                                    armed == a.id ->
                                        RecoverButton("CONFIRM", op, Tone.Danger) { run(a) }
                                    else ->
                                        RecoverButton("RUN", op, Tone.Plain, enabled = connected) { run(a) }
                                }
                            }
                        }
                    }
                }

                // The output window has a fixed 240 dp height inside the scrolling column, and it
                // keeps showing output while the actions are hidden.
                RecoverCard("LIVE OUTPUT", "rescue-live") {
                    // A fixed-height window over the rendered scrollback.
                    Box(
                        Modifier.fillMaxWidth().height(240.dp)
                            .background(Seq1.termBg, RecoverButtonShape)
                            .border(1.dp, Seq1.display(0.08f), RecoverButtonShape)
                            .padding(8.dp),
                    ) { TerminalScrollback(blocks, Modifier.fillMaxSize()) }
                }
            }
        }
    }
}
