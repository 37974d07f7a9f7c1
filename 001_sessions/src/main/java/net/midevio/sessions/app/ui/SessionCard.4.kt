package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale
import net.midevio.kit.ui.R4
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono

// Small badge for a session's task: a tinted, bordered row with a coloured
// dot and a single-line monospaced label.
@Composable
private fun TaskBadge(
  text: String,
  accent: Color,
  uppercase: Boolean,
  amber: Boolean = false,
) {
  // Modifier order matters: the top padding comes before background and border, so the 6dp gap
  // stays outside the tint, and the last padding insets the dot and label inside the border.
  Row(
    modifier =
      Modifier.padding(top = 6.dp)
        .fillMaxWidth()
        .background(accent.copy(alpha = 0.05f), R4)
        .border(1.dp, accent.copy(alpha = 0.3f), R4)
        .padding(horizontal = 8.dp, vertical = 2.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(
      Modifier
        .size(4.dp)
        .background(accent.copy(alpha = 0.6f), CircleShape)
    )
    Spacer(Modifier.width(4.dp))
    // Locale.ROOT makes uppercasing independent of the device locale, so Turkish rules never turn
    // "i" into a dotted capital. Amber badges get the narrower Track.wide spacing.
    Text(
      text = if (uppercase) text.uppercase(Locale.ROOT) else text,
      style =
        mono(
          9,
          tracking = if (amber) Track.wide else Track.widest,
        ),
      color = accent.copy(alpha = 0.7f),
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
  }
}
