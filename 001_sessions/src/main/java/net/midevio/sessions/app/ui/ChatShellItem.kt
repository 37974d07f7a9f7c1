/*
 * Draws one chat as a bordered, full-width row in a lazy list. Tapping the row puts the chat in
 * openState, and tapping the trailing cross puts it in confirmCloseState. The row itself neither
 * opens nor closes anything, so both actions depend on whatever reads those states.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.core.PrincipalChat

@Composable
private fun LazyItemScope.ChatShellItem(
  items: List<PrincipalChat>,
  chats: List<PrincipalChat>,
  openState: MutableState<PrincipalChat?>,
  canWrite: Boolean,
  confirmCloseState: MutableState<PrincipalChat?>,
  index: Int,
) {
  // index must lie within items, or this lookup throws.
  val chat = items[index]
  // The title uses the chat's position in chats, not in items; indexOf gives -1 if the chat is not
  // in chats.
  val label = chatTitle(chat, chats.indexOf(chat))
  // Border and click come before padding, so the outline and touch area span the whole row.
  // remember(chat) keeps one click lambda per chat across recompositions.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .border(1.dp, Seq1.display(0.12f), RoundedCornerShape(10.dp))
      .clickable(
        role = Role.Button,
        onClickLabel = "open $label",
        onClick = remember(chat) { { openState.value = chat } },
      )
      .heightIn(min = 52.dp)
      .padding(start = 14.dp)
      .testTag("chat-card-${chat.name}"),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      label,
      style = mono(13),
      color = Seq1.display(0.9f),
      modifier = Modifier
        .weight(1f)
        .testTag("chat-card-title"),
      maxLines = 1,
    )
    // A 48dp size with 14dp padding on each side leaves a 20dp glyph inside a 48dp touch target.
    // When canWrite is false, taps do nothing but the cross still shows.
    Icon(
      Ic.x,
      contentDescription = "Close this chat",
      tint = Seq1.display(0.45f),
      modifier = Modifier
        .size(48.dp)
        .clickable(
          enabled = canWrite,
          onClick = remember(chat) { { confirmCloseState.value = chat } },
        )
        .padding(14.dp)
        .testTag("chat-close-${chat.name}"),
    )
  }
}
