/*
 * Draws the keyboard help as a card centred over a half-transparent black scrim that covers the
 * whole screen, with one row per key and description pair from SHORTCUT_HELP. The wide flag raises
 * the card's width cap and widens the key column. It holds no state and handles no input itself.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.r4

/** The keys [net.midevio.sessions.app.Shortcuts] knows, as the help lists them. */
private val SHORTCUT_HELP = listOf(
    "↑ / ↓" to "Step the list, or scroll the focused pane",
    "← / →" to "Move between the list and the panes",
    "1 / 2 / 3" to "Focus the list, the chat or the terminal pane",
    "⌘1 / ⌘2 / ⌘3" to "Focus a pane, even from a text field",
    "Enter" to "Open the selected chat, or go back to its composer",
    "Esc" to "Collapse the panes, or go back",
    "⌘↑ / ⌘↓" to "Add or drop a pane (⇧ for a terminal pane)",
    "⌘X" to "Close the selected session",
    "hold ⌘D" to "Dictate into the selected session",
    "hold ⌃⌥L" to "Record a voice launch",
    "⌘= / ⌘- / ⌘0" to "Zoom in, out, back to 100%",
    "⌘K" to "Show or hide this help",
)

/** The keyboard reference; ⌘K or Esc closes it (both go through Shortcuts). */
@Composable
fun ShortcutsModal(wide: Boolean) {
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).testTag("shortcuts-modal"), contentAlignment = Alignment.Center) {
        // Padding before the background leaves a 24 dp margin outside the card, and padding after
        // the border insets the text. The card fills the width it gets up to the cap. For example,
        // a 400 dp wide screen leaves 352 dp, which is under the 420 dp cap.
        Column(
            Modifier.padding(24.dp).widthIn(max = if (wide) 560.dp else 420.dp).fillMaxWidth()
                .background(Seq1.stone900, r4).border(1.dp, Seq1.display(0.15f), r4).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("KEYBOARD", color = Seq1.display(0.8f), style = mono(12, tracking = Track.widest))
            for ((keys, what) in SHORTCUT_HELP) {
                // Top alignment keeps the keys level with the first line when a description wraps.
                Row(verticalAlignment = Alignment.Top) {
                    // A fixed key column lines all the descriptions up at the same start.
                    Text(keys, Modifier.width(if (wide) 150.dp else 120.dp), color = Seq1.teal, style = mono(11))
                    Text(what, color = Seq1.display(0.7f), style = mono(11))
                }
            }
            // The top padding adds to the column's 8 dp spacing, setting the footer a little apart
            // from the list.
            Text("⌘K OR ESC TO CLOSE", Modifier.padding(top = 4.dp), color = Seq1.display(0.3f), style = mono(9, tracking = Track.widest))
        }
    }
}
