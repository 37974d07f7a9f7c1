package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono

// Key bar of the terminal screen: a row of tappable keys that pass their key
// name to send; entries with an empty key are drawn as thin separators.
@Composable
fun KeyBar(send: (String) -> Unit) {
    // The end padding grows by this inset, so the last key stops short of that space; with a zero
    // inset both sides are 8.dp.
    val fabInset = LocalFabInset.current
    Row(
        Modifier.fillMaxWidth()
            .background(Seq1.TermKeyBar)
            .padding(start = 8.dp, top = 6.dp, end = 8.dp + fabInset, bottom = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Label is what is drawn and the second value is what send receives. An empty key marks a
        // separator, so its "|" label is never shown. List order is left-to-right order.
        val keys =
            listOf(
                "\u2191" to "Up",
                "\u2193" to "Down",
                "TAB" to "Tab",
                "\u23CE" to "Enter",
                "ESC" to "Escape",
                "|" to "",
                "Y" to "y",
                "N" to "n",
                "|" to "",
                "1" to "1",
                "2" to "2",
                "3" to "3",
                "4" to "4",
            )
        // Keys share leftover width through weight(1f), clamped to 28–72.dp each. Separators have
        // a fixed 1.dp width. Because clickable comes before padding, the whole bordered pill is
        // tappable.
        keys.forEach { (label, key) ->
            when (key) {
                "" ->
                    Box(
                        Modifier.width(1.dp)
                            .height(14.dp)
                            .background(Seq1.Lilac.copy(alpha = 0.15f))
                    )
                else ->
                    Text(
                        label,
                        Modifier.weight(1f)
                            .widthIn(min = 28.dp, max = 72.dp)
                            .background(Seq1.Lilac.copy(alpha = 0.10f), RoundedCornerShape(3.dp))
                            .border(
                                1.dp,
                                Seq1.Lilac.copy(alpha = 0.25f),
                                RoundedCornerShape(3.dp),
                            )
                            .clickable { send(key) }
                            .padding(horizontal = 4.dp, vertical = 5.dp),
                        color = Seq1.Lilac,
                        textAlign = TextAlign.Center,
                        style = mono(10),
                    )
            }
        }
    }
}
