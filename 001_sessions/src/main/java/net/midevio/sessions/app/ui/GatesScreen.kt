package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.mono

private val CardShape = RoundedCornerShape(12.dp)

private val RowShape = RoundedCornerShape(10.dp)

/** System badge: the label's monogram in a circle tinted with the system's colour. */
@Composable
fun SystemBadge(label: String, size: Int = 22) {
    // The local String named mono does not hide the imported mono style call below, because a
    // String has no invoke.
    val (mono, colour) = GateRules.badge(label)
    // Fill and border use the same tint, faint at 15% and stronger at 60%.
    Box(
        modifier = Modifier.size(size.dp)
            .background(colour.copy(alpha = 0.15f), CircleShape)
            .border(1.dp, colour.copy(alpha = 0.6f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Font size is 40% of the badge size, truncated and at least 8: the default 22 gives 8.8,
        // so 8; a size of 30 gives 12.
        Text(
            mono, color = colour,
            style = mono(fontSize = (size * 0.4f).toInt().coerceAtLeast(8), weight = FontWeight.Bold),
        )
    }
}
