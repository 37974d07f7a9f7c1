package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono

@Composable private fun RowScope.Cell(
    icon: ImageVector?, label: String, colour: Color,
    modifier: Modifier = Modifier.weight(1f), bg: Color = Color.Transparent,
    iconContent: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    description: String = label,
    onClick: () -> Unit,
) {
    // One remembered source feeds both hover tracking and the click ripple, so both read the same
    // interactions across recompositions.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // A disabled cell shows no hover tint or hover background.
    val hoverOn = hovered && enabled
    // On hover, alpha rises by 0.35 and is capped at 1, so 0.5 becomes 0.85 and 0.8 becomes 1.
    val iconColour = if (hoverOn) colour.copy(alpha = (colour.alpha + 0.35f).coerceAtMost(1f)) else colour
    // The hover background only replaces a transparent bg; an explicit bg is kept.
    Column(
        modifier = modifier.fillMaxHeight().background(if (hoverOn && bg == Color.Transparent) Seq1.teal(0.05f) else bg)
            .hoverable(source)
            .clickable(source, ripple(), enabled = enabled, onClick = onClick)
            .semantics(mergeDescendants = false) { describe(description) }
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The fixed 16dp box keeps labels aligned even when there is no icon.
        Box(Modifier.size(16.dp), contentAlignment = Alignment.Center) {
            // iconContent takes precedence over icon and does not receive the hover colour.
            if (iconContent != null) iconContent() else if (icon != null) Icon(icon, null, Modifier.size(16.dp), tint = iconColour)
        }
        Text(label, style = mono(9, tracking = Track.widest), color = iconColour)
    }
}
