package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono

/** Glyph cell widths, so a marker and its gap line up across rows. */
private val MARK: Dp = 14.dp
private val MARK_GAP: Dp = 10.dp

/** A tappable choice row: a radio-style marker, a title, and an optional explanation line. */
@Composable
private fun ChoiceRow(on: Boolean, title: String, tag: String, explain: String? = null, onPick: () -> Unit) {
    // Clip comes before selectable so the press ripple stays inside the rounded corners. Padding
    // comes after, so the padded area still takes taps. The row keeps at least 44dp of height.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .selectable(selected = on, role = Role.RadioButton, onClick = onPick)
            .heightIn(min = 44.dp)
            .padding(vertical = 8.dp)
            .testTag(tag),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Box(
                Modifier
                    .size(MARK)
                    .border(1.5.dp, if (on) Seq1.teal else Seq1.display(0.35f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The 6dp dot sits centred inside the 14dp ring and is drawn only for the selected
                // row.
                if (on) Box(Modifier.size(6.dp).background(Seq1.teal, CircleShape))
            }
            Spacer(Modifier.width(MARK_GAP))
            Text(
                title,
                style = mono(12, weight = if (explain != null) FontWeight.Bold else FontWeight.Normal),
                color = Seq1.display(if (on) 0.9f else 0.6f),
            )
        }
        if (explain != null) {
            // The start inset is MARK + MARK_GAP (14 + 10 = 24dp), so the explanation lines up
            // under the title rather than the marker.
            Text(
                explain,
                style = mono(10),
                color = Seq1.display(0.45f),
                modifier = Modifier.padding(start = MARK + MARK_GAP, top = 2.dp),
            )
        }
    }
}
