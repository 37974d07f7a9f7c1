/*
 * Renders gate facts as one bordered, rounded panel, with each fact as a row that pairs an
 * uppercase label with a selectable detail.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.core.GateFact

/**
 * The background and border share this shape, so the fill and the outline follow the same 4dp
 * corners.
 */
private val RowShape: RoundedCornerShape = RoundedCornerShape(4.dp)

@Composable
private fun GateFacts(facts: List<GateFact>) {
    // An empty list still draws the padded, bordered panel with no rows; spacedBy puts 4dp only
    // between rows.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Seq1.display(0.03f), RowShape)
            .border(1.dp, Seq1.display(0.1f), RowShape)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        facts.forEach { f ->
            Row(Modifier.fillMaxWidth()) {
                // The fixed 120dp width lines every detail up at the same horizontal start,
                // whatever the label length.
                Text(
                    f.label.uppercase(), style = mono(9, track = Track.widest),
                    color = Seq1.display(0.45f),
                    modifier = Modifier.width(120.dp).padding(top = 2.dp),
                )
                // weight(1f) gives the detail all the width the label leaves, and only the detail,
                // not the label, is selectable.
                SelectionContainer(Modifier.weight(1f)) {
                    gateFactDetail(f)
                }
            }
        }
    }
}
