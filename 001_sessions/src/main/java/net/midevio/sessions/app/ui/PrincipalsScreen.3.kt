package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono

/**
 * The chip keeps no state. The value toggleable passes is ignored, so the caller must flip `on` in
 * onToggle, or taps show no change.
 */
@Composable
private fun AreaChip(
    label: String,
    on: Boolean,
    tag: String,
    onToggle: () -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    // Order matters here. Clip comes before background and toggleable so the fill and the press
    // ripple keep the rounded corners. Padding comes after toggleable so the whole 36dp chip,
    // padding included, is the touch target.
    Row(
        modifier =
            Modifier.height(36.dp)
                .clip(shape)
                .background(
                    if (on) {
                        Seq1.Teal.copy(alpha = 0.08f)
                    } else {
                        Color.Transparent
                    },
                )
                .border(
                    1.dp,
                    if (on) Seq1.Teal.copy(alpha = 0.5f) else Seq1.display(0.15f),
                    shape,
                )
                .toggleable(
                    value = on,
                    role = Role.Checkbox,
                    onValueChange = { onToggle() },
                )
                .padding(horizontal = 12.dp)
                .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier =
                Modifier.size(12.dp)
                    .border(
                        1.5.dp,
                        if (on) Seq1.Teal else Seq1.display(0.35f),
                        RoundedCornerShape(3.dp),
                    ),
            contentAlignment = Alignment.Center,
        ) {
            // The inner 6dp square marks the checked state. When off, the 12dp outline stays
            // empty.
            if (on) {
                Box(
                    modifier =
                        Modifier.size(6.dp).background(Seq1.Teal, RoundedCornerShape(1.dp)),
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Text(
            text = label,
            color = if (on) Seq1.display(0.9f) else Seq1.display(0.6f),
            maxLines = 1,
            style = mono(11),
        )
    }
}

/**
 * Matching is exact and case-sensitive. Any other word, including an empty one, falls back to the
 * dim display colour.
 */
fun statusColour(word: String): Color =
    when (word) {
        "Active" -> Seq1.Teal
        "Starts later", "Standby", "Waiting for their signature" -> Seq1.Amber300
        "Removed" -> Seq1.Red400
        else -> Seq1.display(0.45f)
    }
