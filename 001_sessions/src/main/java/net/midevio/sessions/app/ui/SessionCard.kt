package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import net.midevio.kit.ui.ModelBadge
import net.midevio.kit.ui.R4
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.pulseAlpha
import net.midevio.sessions.app.CloseStage
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.DictatePhase
import net.midevio.sessions.core.HealTaskInfo
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.SessionRules
import net.midevio.sessions.core.StateFrame

private const val CLOSE_RESET_HOLD_MS = 3000L
private const val CLOSE_POST_HOLD_QUIET_MS = 800L

/**
 * Card for one session: a header row with title, badges, status lamp and age,
 * the original name when a label replaces it, a task or heal badge, and the
 * action bar.
 */
@Composable
fun SessionCard(
    vm: SessionsViewModel,
    s: SessionEntry,
    frame: StateFrame,
    selected: Boolean,
    isNew: Boolean,
    connected: Boolean,
    heal: HealTaskInfo?,
    closeStage: CloseStage?,
    forcedIdle: Boolean,
    dictation: Pair<String, DictatePhase>?,
    onDictate: (name: String) -> Unit,
    member: Boolean = false,
    paneNumber: Int? = null,
) {
    val task = frame.taskFor(s.name)
    val tone = toneFor(s, linked = task != null)
    val customName = frame.labels[s.name]
    val glow = if (isNew) pulseAlpha(1100, 0.55f) else 1f

    // These flags are kept across recompositions. The pointer loop writes them and the click reads
    // them.
    var pickModifier by remember { mutableStateOf(false) }
    var pickTerminal by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            // Selected first, then pane member (dimmed selection tint), then
            // the new-card teal, then the tone's own background.
            .background(
                when {
                    selected -> tone.bgSelected
                    // A member gets the selected tint at 60% of its own alpha, so 0.2 becomes
                    // 0.12.
                    member -> tone.bgSelected.copy(alpha = tone.bgSelected.alpha * 0.6f)
                    isNew -> Seq1.teal(0.05f)
                    else -> tone.bg
                },
                R4
            )
            .border(
                1.dp,
                when {
                    // Unlike the background, the new-card teal wins over selection, so a new card
                    // keeps its pulsing border even when selected. With glow at 1 the alpha is
                    // 0.9, and at 0.55 it is 0.675.
                    isNew -> Seq1.teal.copy(0.5f * glow + 0.4f)
                    selected -> tone.borderSelected
                    member -> tone.borderSelected.copy(alpha = tone.borderSelected.alpha * 0.6f)
                    else -> tone.border
                },
                R4
            )
            // Records the keyboard modifiers held with the pointer so the
            // click below can tell a modifier-click from a plain one.
            .pointerInput(Unit) {
                // The loop never returns on its own. With key Unit it is cancelled only when the
                // card leaves composition, so it is not restarted when s changes.
                awaitPointerEventScope {
                    while (true) {
                        val keys = awaitPointerEvent().keyboardModifiers
                        // Every pointer event overwrites both flags, moves included. The click
                        // therefore reads the modifiers of the latest event, not those held when
                        // the press began.
                        pickModifier = keys.isCtrlPressed || keys.isMetaPressed
                        pickTerminal = keys.isShiftPressed
                    }
                }
            }
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                onCardClick(vm, s, pickModifier, pickTerminal)
            }
            .padding(14.dp)
    ) {
        // Header row: pane number or bullet, title, badges, status lamp, age.
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (paneNumber != null) {
                // The card's pane number; teal on the selected card.
                Text(
                    paneNumber.toString(), color = if (selected) Seq1.teal else Seq1.display(0.45f),
                    style = mono(11),
                )
            } else {
                // Quiet bullet when the card has no pane number.
                Text("›", color = Seq1.display(0.3f), style = mono(11))
            }
            Spacer(Modifier.width(6.dp))
            // The title takes only the width left after the fixed-width items, so badges, lamp and
            // age are never squeezed by a long title.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                CardTitle(vm, s, customName)
            }
            Spacer(Modifier.width(8.dp))
            NewBadge(isNew)
            // Model badge when the model has a known colour; otherwise a
            // harness tag for human sessions.
            val model = frame.models[s.name]
            // A model with no known colour on a non-human session shows no badge at all.
            if (model != null && Seq1.modelColour(model) != null) {
                ModelBadge(model)
            } else if (SessionRules.isHuman(s.name)) {
                HarnessTag(s)
            }
            Spacer(Modifier.width(10.dp))
            StatusLamp(vm, s, frame, connected, forcedIdle, dictation)
            // Reading the clock here recomposes the card as time advances, which keeps the age
            // current.
            val now by vm.clock.collectAsStateWithLifecycle()
            // Fixed width so the lamps down the list stack on one column —
            // "2h ago" must not shove its own dot around.
            val ta = SessionRules.timeAgo(s.created, now)
            // The 56dp includes the 8dp start padding, leaving 48dp for the text. maxLines = 1
            // keeps a longer age from wrapping.
            Text(ta, modifier = Modifier.width(56.dp).padding(start = 8.dp), color = Seq1.display(0.3f), style = mono(10), textAlign = TextAlign.End, maxLines = 1)
        }
        /* Original session name, shown only when a custom label replaces it
         * (heal- and pasn- names excepted). Hidden by alpha rather than
         * removed, so the card keeps its height either way. */
        val showOriginal = customName != null && customName != s.name &&
            !s.name.startsWith("heal-") && !s.name.startsWith("pasn-")
        Text(
            s.name,
            modifier = Modifier
                .padding(start = 16.dp)
                .alpha(if (showOriginal) 1f else 0f),
            color = Seq1.display(0.3f), style = mono(9),
        )
        // Linked task badge, uppercased, in teal.
        if (task != null) {
            TaskBadge(
                "${task.task_system}:${task.task_id}".uppercase(),
                Seq1.teal, uppercase = true,
            )
        } else if (heal != null && s.name.startsWith("heal-")) {
            // Heal notification badge for heal-* sessions, in amber.
            TaskBadge("${heal.system}: ${heal.title}", Seq1.amber400, uppercase = false, amber = true)
        }
        // Per-card actions, driven by the close stage and dictation state.
        ActionBar(vm, s, closeStage, dictation, onDictate)
    }
}
