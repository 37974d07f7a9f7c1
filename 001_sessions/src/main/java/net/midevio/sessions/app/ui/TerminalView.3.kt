package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono

@Composable
private fun TerminalHeader(
    label: String,
    model: String?,
    fullscreen: Boolean,
    onBack: () -> Unit,
    onFullscreen: (() -> Unit)?,
    extra: (@Composable () -> Unit)? = null,
) {
    // Column, not a Box overlay: the hairline sits below the row.
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(Seq1.stone900),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = if (fullscreen) 12.dp else 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fullscreen: a back button to the sessions list, with the label centred.
        if (fullscreen) {
            // Clickable comes before padding, so the 4dp padding is part of the tap area.
            Row(
                modifier = Modifier
                    .clickable(onClick = onBack)
                    .padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Ic.left, null, Modifier.size(16.dp), tint = Seq1.display(0.7f))
                Spacer(Modifier.width(8.dp))
                Text("SESSIONS", color = Seq1.display(0.7f), style = mono(size = 12, track = Track.widest))
            }
            // Weight gives the label all width left between the back control and the trailing
            // items, so it centres there and ellipsizes rather than pushing them off.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label.uppercase(),
                    color = Seq1.display(0.7f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = mono(size = 12, track = Track.widest),
                )
            }
        } else {
            // Weight pushes the pill, extra slot and expand icon to the row's right end.
            Text(
                text = label.uppercase(),
                modifier = Modifier.weight(1f),
                color = Seq1.display(0.7f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = mono(size = 12, track = Track.widest),
            )
        }
        if (model != null) ModelPill(model)
        if (extra != null) {
            Spacer(Modifier.width(8.dp))
            extra()
        }
        // Shown only outside fullscreen and when a callback is given; a null onFullscreen hides
        // it.
        if (!fullscreen && onFullscreen != null) {
            Spacer(Modifier.width(8.dp))
            // Size comes before clickable and padding, so the whole 22dp square takes taps while
            // the glyph draws inside the inner 14dp.
            Icon(
                Ic.expand,
                contentDescription = "Expand to fullscreen",
                modifier = Modifier
                    .size(22.dp)
                    .clickable(onClick = onFullscreen)
                    .padding(4.dp),
                tint = Seq1.display(0.4f),
            )
        }
    }
    // Hairline along the header's bottom edge.
    Box(Modifier.fillMaxWidth().height(1.dp).background(Seq1.lilac.copy(alpha = 0.1f)))
    }
}
