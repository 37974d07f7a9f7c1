package net.midevio.sessions.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.warmBreathe
import net.midevio.sessions.app.CloseStage
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.SessionRules

/**
 * MOSH-COPY cell. On click: copy the session's mosh command to the clipboard,
 * hand it to the view model and show "COPIED" briefly (check icon + teal tint).
 */
@Composable
private fun RowScope.MoshCell(vm: SessionsViewModel, s: SessionEntry) {
    var copied by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val iconVector = if (copied) Ic.check else Ic.copy
    val label = if (copied) "COPIED" else "MOSH"
    val tint = if (copied) Seq1.teal else Seq1.display(0.3f)
    val bgDone = if (copied) Seq1.teal(0.1f) else Color.Transparent
    val onClick = remember(s, scope, vm) {
        {
            val cmd = SessionRules.moshCommand(s)
            copyToClipboard(cmd)
            // Recording failures are caught; the clipboard copy has already happened.
            scope.launch { runCatching { vm.recordMoshCopy(cmd) } }
            // Each click starts its own timer, so an earlier click's timer can end COPIED before
            // the latest click's 1500 ms are up.
            scope.launch {
                copied = true
                delay(1500)
                copied = false
            }
        }
    }
    Cell(
        icon = iconVector,
        label = label,
        tint = tint,
        bgDone = bgDone,
        onClick = onClick,
    )
}

/**
 * CLOSE cell. A tap advances the close stage; holding the cell force-closes
 * the session and sets a short cooldown during which the following tap is swallowed.
 */
@Composable
private fun RowScope.CloseCell(vm: SessionsViewModel, s: SessionEntry, stage: CloseStage?) {
    val (label, tint, bgDone) = when (stage) {
        null -> Triple("CLOSE", Seq1.display(0.3f), Color.Transparent)
        CloseStage.ARMED -> Triple("SURE?", Seq1.red400, Seq1.red400.copy(alpha = 0.1f))
        CloseStage.CLOSING -> Triple("CLOSING", Seq1.teal(0.7f * warmBreathe() + 0.2f), Seq1.teal(0.05f))
        CloseStage.FORCE -> Triple("KILL?", Seq1.red300, Seq1.red400.copy(alpha = 0.2f))
    }
    var resetting by remember { mutableStateOf(false) }
    var holdFired by remember { mutableStateOf(false) }
    var quietUntil by remember { mutableStateOf(0L) }

    val holdModifier = Modifier
        .weight(1f)
        .pointerInput(s.name) {
            awaitEachGesture {
                holdFired = false
                quietUntil = 0L
                // Requiring no unconsumed down lets the hold start even when another handler on
                // the cell has already consumed the press.
                val down = awaitFirstDown(requireUnconsumed = false)
                val downAt = down.uptimeMillis
                val pointerId = down.id
                var fired = false
                while (true) {
                    // The final pass reads each change after the other handlers on this cell have
                    // processed it.
                    val event = awaitPointerEvent(PointerEventPass.Final)
                    // The press ends when its pointer is missing from an event or is no longer
                    // pressed.
                    val change = event.changes.firstOrNull { it.id == pointerId } ?: break
                    if (!change.pressed) break
                    val elapsed = change.uptimeMillis - downAt
                    // After the hold fires, every later change of the same press is consumed.
                    if (fired) {
                        change.consume()
                    } else if (elapsed >= 500L) {
                        fired = true
                        holdFired = true
                        quietUntil = change.uptimeMillis + 600L
                        change.consume()
                        resetting = true
                        // A failing force close is caught so the press keeps being tracked until
                        // release.
                        runCatching { vm.forceClose(s) }
                    }
                }
                // "HOLD…" shows from the moment the hold fires until the press ends.
                resetting = false
            }
        }
    val onClick = remember(vm, s) {
        {
            // Only whether quietUntil is nonzero is read here; it is cleared at the start of each
            // new press, so only the tap after the press that fired the hold is swallowed.
            if (quietUntil > 0L) {
                quietUntil = 0L
            } else {
                vm.recordCloseTap(s)
            }
        }
    }
    Cell(
        modifier = holdModifier,
        icon = Ic.x,
        label = if (resetting) "HOLD…" else label,
        tint = if (resetting) Seq1.amber400 else tint,
        bgDone = bgDone,
        onClick = onClick,
    )
}

// ─── Helpers ────────────────────────────────────────────────────────────────

fun copyToClipboard(text: String) {
    Platform.host.copyToClipboard(text)
}
