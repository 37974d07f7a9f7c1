/*
 * Renders a tappable status indicator for a Disposability.Snapshot and a dialog that breaks the
 * snapshot into headline, host, per-check results and items it does not cover. Both composables
 * derive the level through Disposability.level and share levelStyle, so the chip's colour and the
 * dialog's headline colour always match. The chip only reports taps through onClick, and the
 * caller decides whether to show the dialog. The dialog closes only through onDismiss, which the
 * caller must act on. Both accept a null snapshot, and the dialog shows a fixed explanatory
 * message in that case.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import net.midevio.kit.ui.Lamp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.pulseAlpha
import net.midevio.sessions.app.recover.Disposability

/**
 * Disposability status chip and checks dialog.
 *
 * The chip reads DISPOSABLE / AT RISK / STALE / BOX ? and tapping it
 * opens the per-check breakdown.
 */
@Composable
fun DisposabilityChip(snapshot: Disposability.Snapshot?, onClick: () -> Unit) {
    // The level is computed even when snapshot is null. The snapshot itself is read only for the
    // spoken text below.
    val level = Disposability.level(snapshot)
    val (word, colour) = levelStyle(level)
    // Screen readers hear this sentence instead of the visible word. For example, NOT_DISPOSABLE
    // with two failing checks gives "Box disposability: not disposable, 2 checks failing. Tap for
    // the checks".
    val spoken = "Box disposability: ${levelSpoken(level, snapshot)}. Tap for the checks"
    // The 44dp minimum height keeps a usable touch target. Padding comes after clickable, so the
    // padded edges are also tappable.
    Row(
        Modifier
            .heightIn(min = 44.dp)
            .testTag("disposability-chip")
            .clickable(
                onClickLabel = "Show box disposability checks",
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { contentDescription = spoken }
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only STALE and UNKNOWN get the pulsing alpha, and every other level stays at full
        // opacity. The spike flag is set only for NOT_DISPOSABLE.
        Lamp(
            colour,
            if (level == Disposability.Level.STALE || level == Disposability.Level.UNKNOWN) pulseAlpha() else 1f,
            label = word,
            spike = level == Disposability.Level.NOT_DISPOSABLE,
        )
        Spacer(Modifier.width(6.dp))
        Text(word, color = colour, style = mono(9, tracking = Track.widest))
    }
}

/**
 * The when has no else branch, so adding a Level value fails to compile until it is handled here
 * and in levelSpoken.
 */
private fun levelStyle(level: Disposability.Level): Pair<String, Color> = when (level) {
    Disposability.Level.DISPOSABLE -> "DISPOSABLE" to Seq1.green400
    Disposability.Level.NOT_DISPOSABLE -> "AT RISK" to Seq1.red400
    Disposability.Level.STALE -> "STALE" to Seq1.amber400
    Disposability.Level.UNKNOWN -> "BOX ?" to Seq1.display(0.5f)
}

/**
 * The snapshot may be null, so the failing count falls back to 0 and the age to 0L instead of
 * throwing.
 */
private fun levelSpoken(level: Disposability.Level, s: Disposability.Snapshot?): String = when (level) {
    Disposability.Level.DISPOSABLE -> "disposable"
    Disposability.Level.NOT_DISPOSABLE -> "not disposable, ${s?.failing?.size ?: 0} checks failing"
    // The spoken wording says "unknown" where the chip shows STALE, and it adds how long ago the
    // last report arrived.
    Disposability.Level.STALE -> "unknown, the last report is ${Disposability.ago(s?.ageSecs() ?: 0L)}"
    Disposability.Level.UNKNOWN -> "no report yet"
}

/**
 * The per-check breakdown. Failing checks sort first. Each line shows
 * the check's label and the failure reason when there is one.
 */
@Composable
fun DisposabilityDialog(
    snapshot: Disposability.Snapshot?,
    onDismiss: () -> Unit,
) {
    // The level is recomputed the same way as in the chip, so the headline colour matches what the
    // chip showed.
    val level = Disposability.level(snapshot)
    val colour = levelStyle(level).second
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .widthIn(max = 420.dp)
                .background(Seq1.stone900)
                .border(1.dp, Seq1.display(0.2f))
                .testTag("disposability-dialog"),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "BOX DISPOSABILITY",
                    modifier = Modifier.weight(1f),
                    color = Seq1.display(0.5f),
                    style = mono(10, tracking = Track.x25),
                )
                Icon(
                    Ic.x,
                    contentDescription = "Close",
                    modifier = Modifier.size(16.dp).clickable(onClick = onDismiss),
                    tint = Seq1.display(0.4f),
                )
            }
            // The 520dp height cap with verticalScroll lets a long list of checks scroll inside
            // the dialog. Because the padding follows the scroll modifier, it scrolls with the
            // content.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // With no snapshot, none of the fields below exist, so only a fixed message is
                // shown.
                if (snapshot == null) {
                    Text(
                        "No report has reached this device yet. It is read from " +
                            "media.example, so it needs the network once, not the box.",
                        color = Seq1.display(0.7f),
                        style = mono(11),
                    )
                } else {
                    // A STALE report keeps its last headline but prefixes it with its age, so an
                    // old answer is never shown as current.
                    Text(
                        if (level == Disposability.Level.STALE) {
                            "STALE: last report ${Disposability.ago(snapshot.ageSecs())}, " +
                                "so the box may have stopped checking. Last answer: " +
                                snapshot.headline
                        } else {
                            snapshot.headline
                        },
                        color = colour,
                        style = mono(12),
                        modifier = Modifier.testTag("disposability-headline"),
                    )
                    // This line always shows the host and the report age, whatever the level.
                    Text(
                        "${snapshot.host} · checked ${Disposability.ago(snapshot.ageSecs())}",
                        color = Seq1.display(0.45f),
                        style = mono(10),
                    )
                    // Booleans sort false before true, so failing checks come first. sortedBy is
                    // stable, so each group keeps the report's order; for example, [a ok, b
                    // failing, c ok] becomes [b, a, c].
                    snapshot.checks.sortedBy { it.ok }.forEach { c ->
                        Column(Modifier.fillMaxWidth().testTag("disposability-check-${c.id}")) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Lamp(
                                    if (c.ok) Seq1.green400 else Seq1.red400,
                                    label = if (c.ok) "ok" else "failing",
                                    spike = !c.ok,
                                )
                                Spacer(Modifier.width(8.dp))
                                // The label from checkLabel is uppercased and joined with OK or
                                // FAILING. For example, a failing check reads "LABEL · FAILING".
                                Text(
                                    "${Disposability.checkLabel(c.id).uppercase()} · " +
                                        if (c.ok) "OK" else "FAILING",
                                    color = if (c.ok) Seq1.display(0.6f) else Seq1.red400,
                                    style = mono(10, tracking = Track.widest),
                                )
                            }
                            // A reason that is empty or only whitespace is skipped, so a passing
                            // check usually takes a single row.
                            if (c.reason.isNotBlank()) {
                                Text(
                                    c.reason,
                                    color = Seq1.display(0.7f),
                                    style = mono(11),
                                    modifier = Modifier.padding(start = 16.dp, top = 2.dp),
                                )
                            }
                        }
                    }
                    // What the check does not cover, listed with the report.
                    if (snapshot.notCovered.isNotEmpty()) {
                        Text(
                            "NOT COVERED BY THIS CHECK",
                            color = Seq1.display(0.4f),
                            style = mono(9, tracking = Track.widest),
                            modifier = Modifier.padding(top = 6.dp),
                        )
                        // Each uncovered item is printed as given, prefixed with a dot, in the
                        // report's order.
                        snapshot.notCovered.forEach { n ->
                            Text("· $n", color = Seq1.display(0.55f), style = mono(10))
                        }
                    }
                }
            }
        }
    }
}
