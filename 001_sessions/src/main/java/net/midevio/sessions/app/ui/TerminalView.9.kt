/*
 * Renders a terminal session screen with a header bar, a disconnect notice and a transcript feed,
 * which sits above a question card dock. TerminalBody works out a character grid from the space it
 * gets and resizes the session to match. It keeps its own snapshot of the blocks, and that
 * snapshot only catches up with the live list while neither the selection freeze nor the
 * press-hold is active. The dock reports the card's pixel height, and that height goes to the feed
 * as bottom padding. TerminalHeader draws the top bar, with back and fullscreen taps, and then any
 * extra content below it.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.TerminalSession

@Composable
internal fun TerminalBody(
  session: String,
  label: String,
  model: String,
  fullscreen: Boolean,
  onBack: () -> Unit,
  onFullscreen: () -> Unit,
  headerExtra: @Composable () -> Unit,
  connectedState: State<Boolean>,
  repairing: Boolean,
  blocksState: State<List<TermBlock>>,
  term: TerminalSession,
  freeze: SelectionFreeze,
  vm: SessionsViewModel,
) {
  val blocks by blocksState
  Column(Modifier.fillMaxSize().background(Seq1.termBg)) {
    TerminalHeader(label, model, fullscreen, onBack, onFullscreen, headerExtra)

    val connected by connectedState
    // Starts false for each session and is set only inside an effect, so the banner appears one
    // effect pass after the connection drops, and never while repairing.
    var showDisconnected by remember(session) { mutableStateOf(false) }
    LaunchedEffect(connected, repairing, session) {
      showDisconnected = !connected && !repairing
    }
    // Checking connected here as well hides the banner as soon as the connection returns, without
    // waiting for the effect to reset the flag.
    if (!connected && showDisconnected) {
      Text(
        "DISCONNECTED",
        color = Seq1.paper2,
        style = mono(11),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
      )
    }

    // Height in px of the pending question card, reported by the dock.
    var cardPx by remember(session) { mutableStateOf(0) }
    // Weight 1f gives the dock all the height left under the header and banner; the card height it
    // reports is stored in cardPx and passed on to the feed.
    QuestionCardDock(
      card = { PendingQuestionSlot(vm, session, onHost = true, background = Seq1.termBg) },
      onCardPx = { cardPx = it },
      modifier = Modifier.weight(1f).fillMaxWidth(),
    ) {
      BoxWithConstraints(Modifier.fillMaxSize()) {
        // Grid size from the box: cols = max(80, (width - 32) / 6.6), rows = max(24, height / 14.3).
        // The resize only runs when cols, rows or the session change.
        val cols = max(80, ((maxWidth.value - 32) / 6.6f).toInt())
        // For example, a 692 by 500 dp box gives cols = (692 - 32) / 6.6 = 100 and rows = 500 /
        // 14.3 = 34.96, truncated to 34; a 300 dp tall box would give 20, so rows stays at 24.
        val rows = max(24, (maxHeight.value / 14.3f).toInt())
        LaunchedEffect(cols, rows, session) { term.resize(cols, rows) }

        // Keyed by session, so switching sessions starts from that session's current blocks.
        var shown by remember(session) { mutableStateOf(blocks) }
        val press = remember(session) { PressHold() }
        val list = blocks
        // Reading frozen and held into locals makes them effect keys, so releasing either one
        // reruns the effect below and the snapshot catches up with the latest blocks.
        val frozenNow = freeze.frozen
        val pressedNow = press.held
        // The shown transcript only follows the live blocks while nothing is selected or held.
        LaunchedEffect(list, frozenNow, pressedNow) {
          if (!freeze.frozen && !press.held) shown = blocks
        }
        // Runs again on every flip of frozen, in both directions.
        LaunchedEffect(freeze.frozen) { freeze.onFrozenChanged() }

        // Whole-transcript native selection: one SelectionContainer so long-press extends
        // across lines and turns, with the freeze holding updates while selecting or pressing.
        SelectionContainer(modifier = pressHold(selectionFreeze(Modifier, freeze), press)) {
          // The feed gets the snapshot rather than the live list, which keeps the selected text in
          // place while the freeze or press holds.
          CardFeed(
            vm = vm,
            session = session,
            blocks = shown,
            bottomPadPx = cardPx,
          )
        }

        if (freeze.frozen) {
          // Top-right pill; tapping it resumes live updates.
          Text(
            "PAUSED WHILE SELECTING \u00b7 RESUME",
            color = Seq1.lilac,
            style = mono(9, letterSpacing = Track.widest),
            modifier =
              Modifier.align(Alignment.TopEnd)
                .padding(8.dp)
                .background(Seq1.termBg, RoundedCornerShape(4.dp))
                .border(1.dp, Seq1.lilac.copy(alpha = 0.4f), RoundedCornerShape(4.dp))
                .clickable { freeze.resume() }
                .padding(horizontal = 8.dp, vertical = 4.dp)
                .semantics {
                  // Screen readers get a button role and a spoken label in place of the visible
                  // text with its dot separator.
                  role = Role.Button
                  contentDescription = "Paused while selecting. Resume."
                },
          )
        }
      }
    }
  }
}

@Composable
private fun TerminalHeader(
  label: String,
  model: String,
  fullscreen: Boolean,
  onBack: () -> Unit,
  onFullscreen: () -> Unit,
  extra: @Composable () -> Unit = {},
) {
  // Back on the left; tapping the center toggles fullscreen. Label and model stay on one line
  // with ellipsis so the header never wraps.
  Column(modifier = Modifier.fillMaxWidth()) {
    Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text("‹", color = Seq1.textMuted, style = mono(16), modifier = Modifier.clickable { onBack() })
      Spacer(Modifier.width(2.dp))
      Column(
        modifier =
          Modifier.weight(1f).clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
          ) {
            onFullscreen()
          },
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        Text(
          label,
          color = Seq1.paper,
          style = mono(12, letterSpacing = 0.03.sp),
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        // The second line always shows zsh after the model name.
        Text(
          "$model · zsh",
          color = Seq1.textDim,
          style = mono(9, letterSpacing = Track.widest),
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
      Spacer(Modifier.width(2.dp))
      // The right chevron has no click handler; only the back chevron and the center column
      // respond to taps.
      Text("›", color = Seq1.textMuted, style = mono(16))
    }
    // Extra content sits below the row at full width and is empty by default.
    extra()
  }
}
