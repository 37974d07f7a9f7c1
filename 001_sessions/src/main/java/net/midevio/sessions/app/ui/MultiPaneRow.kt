package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.r4
import net.midevio.sessions.app.Pane
import net.midevio.sessions.app.PaneSlot
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.SessionRules

/**
 * Panes side by side, one per slot, separated by a thin divider. Each pane renders its session as a
 * terminal or a chat view and responds to both focus events and direct presses.
 */
@Composable
internal fun MultiPaneRow(
    vm: SessionsViewModel,
    slots: List<PaneSlot>,
    focused: String?,
    region: Region,
    modifier: Modifier = Modifier,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.Top) {
        slots.forEachIndexed { i, slot ->
            if (i > 0) {
                // The divider is drawn only before panes after the first, so n panes get n-1
                // dividers. For example, 3 panes get 2.
                Box(
                    Modifier
                        .width(1.dp)
                        .fillMaxHeight()
                        .background(Seq1.display(0.10f))
                )
            }
            // Keying by session keeps each pane's remembered state with its session when slots are
            // reordered, rather than reusing it by position.
            key(slot.session) {
                // A null focused value matches no pane, so every border stays transparent.
                val paneFocused = slot.session == focused
                // Non-claude-n sessions are always shown as a terminal.
                val asTerminal = slot.terminal || !SessionRules.isClaudeN(slot.session)
                val paneRegion = if (asTerminal) Region.TERMINAL else Region.CHAT
                // Every pane takes an equal share of the row's width and the full height.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .marksPane(vm, slot.session, paneRegion)
                        .border(1.dp, if (paneFocused && region != Region.LIST) Seq1.teal(0.35f) else Color.Transparent)
                        // Each pane is a named element ("Pane 2: X") so it can be targeted directly.
                        .semantics { contentDescription = "Pane ${i + 1}: ${slot.session}" },
                ) {
                    // Only the last pane reserves room for the floating button; the others get 0.
                    val clearance = if (i == slots.lastIndex) FabClearance else 0.dp
                    CompositionLocalProvider(LocalFabInset provides clearance) {
                    // Extra footer controls (pane number + the mode toggle on claude-n panes) are passed
                    // into the view's own footer row.
                    val footerExtra: @Composable () -> Unit = {
                        PaneNumber(i + 1, paneFocused)
                        if (SessionRules.isClaudeN(slot.session)) {
                            // This passes the opposite of the current mode. The toggle appears
                            // only on claude-n panes, where asTerminal follows slot.terminal.
                            PaneModeToggle(asTerminal) { vm.setPaneMode(slot.session, !asTerminal) }
                        }
                    }
                    if (asTerminal) {
                        // Focus for this pane is set by marksPane on the enclosing Box; a pane has
                        // nowhere to go back to, so the view's back is a no-op here.
                        TerminalView(vm, slot.session, false, {}, headerExtra = footerExtra)
                    } else {
                        ChatView(vm, slot.session, false, {}, headerExtra = footerExtra)
                    }
                    } // LocalFabInset
                }
            }
        }
    }
}

/**
 * Focus this pane, make [region] the active region and switch to the right pane. Two detectors
 * trigger it:
 *
 * - [onFocusEvent] fires when Compose's focus system moves into the pane.
 * - The pointer handler below calls the same focus path on a press.
 */
@Composable
private fun Modifier.marksPane(vm: SessionsViewModel, session: String, region: Region): Modifier {
    // rememberUpdatedState keeps the pointerInput(Unit) loop, which never restarts, calling the
    // latest lambda. Without it, a pane switched from terminal to chat would still set the region
    // it was first composed with.
    val focus by rememberUpdatedState({
        vm.focusPane(session)
        ActiveRegion.region.value = region
        vm.setPane(Pane.RIGHT)
    })
    return this
        .onFocusEvent { if (it.hasFocus) focus() }
        .pointerInput(Unit) {
            // Observes presses in the Initial pass without consuming them.
            awaitPointerEventScope {
                // This loop ends only when the pointerInput coroutine is cancelled as the modifier
                // leaves composition.
                while (true) {
                    // The Initial pass sees the press before the terminal or chat view inside the
                    // pane. Because nothing is consumed, those views still receive the same press.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    if (event.type == PointerEventType.Press) focus()
                }
            }
        }
}

/** The 1-based pane number, teal when the pane is focused. */
@Composable
private fun PaneNumber(n: Int, focused: Boolean) {
    Text(
        "$n", color = if (focused) Seq1.teal else Seq1.display(0.3f),
        style = mono(10, tracking = Track.widest),
    )
}

/**
 * The per-pane render-mode flip: it names the mode a tap switches to — CHAT on a terminal pane and
 * TERMINAL on a chat pane — and a tap flips it via [SessionsViewModel.setPaneMode]. Shown only on
 * claude-n panes.
 */
@Composable
private fun PaneModeToggle(terminal: Boolean, onToggle: () -> Unit) {
    Text(
        if (terminal) "CHAT" else "TERMINAL",
        modifier = Modifier
            .padding(start = 8.dp)
            .border(1.dp, Seq1.display(0.2f), r4)
            .clickable(onClick = onToggle)
            .padding(horizontal = 6.dp, vertical = 3.dp)
            // Name each toggle so the right one can be targeted on a multi-pane view.
            .semantics {
                // The description names the mode a tap switches to, matching the visible label.
                contentDescription = if (terminal) "Show this session as chat" else "Show this session as terminal"
            },
        color = Seq1.display(0.5f),
        style = mono(9, tracking = Track.widest),
    )
}
