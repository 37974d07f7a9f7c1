/*
 * Draws one runbook line as a Compose text row, taking font size, weight, colour, casing and
 * padding from the line's kind. It is built over the whole line list and then called once per
 * index from a lazy list item, which passes a scope that goes unused.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono

internal class RunbookItemContent(private val items: List<RunbookLine>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall inside items, or the lookup throws.
        val line = items[index]
        when (line.kind) {
            Kind.H1 ->
                Text(line.text, style = mono(14, FontWeight.Bold), color = Seq1.display(0.95f), modifier = Modifier.padding(top = 8.dp, bottom = 6.dp))
            // Section headings are upper-cased, teal and widely tracked, with the largest top gap
            // of any kind.
            Kind.H2 ->
                Text(line.text.uppercase(), style = mono(11, FontWeight.Bold, Track.widest), color = Seq1.teal, modifier = Modifier.padding(top = 18.dp, bottom = 4.dp))
            Kind.H3 ->
                Text(line.text, style = mono(12, FontWeight.Bold), color = Seq1.display(0.85f), modifier = Modifier.padding(top = 12.dp, bottom = 2.dp))
            // Code rows span the full width on the stone800 background with no vertical padding,
            // so consecutive code lines join into one shaded block.
            Kind.CODE ->
                Text(line.text.ifEmpty { " " }, style = mono(11), color = Seq1.display(0.85f),
                    modifier = Modifier.fillMaxWidth().background(Seq1.stone800).padding(horizontal = 10.dp))
            Kind.TEXT ->
                Text(line.text.ifEmpty { " " }, style = mono(11), color = Seq1.display(0.70f))
        }
    }
}
