package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.voice.Recordings
import net.midevio.sessions.core.PrincipalApi

/**
 * Recordings sheet: a dimmed scrim, a bordered panel with a title, a list and a done button.
 */
@Composable
private fun RecordingsSheet(api: PrincipalApi, onDone: () -> Unit) {
    // The refresh result arrives through this state, so the list and empty message recompose when
    // it lands.
    val itemsState = Recordings.items.collectAsState()
    // Runs the load on the IO dispatcher when the sheet opens.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { recordingsRefresh() } }
    // Remembered so the formatter is built once per opening, not on every recomposition; the fixed
    // UK locale keeps day-before-month order and month names the same on every device.
    val stamp = remember { SimpleDateFormat("d MMM, HH:mm", Locale.UK) }

    // Click outside the sheet to dismiss — a dimmed scrim under a centred panel.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable { onDone() }
            .testTag("chat-recordings-scrim"),
    )
    // Declared after the scrim so the panel draws on top of it; the panel's disabled clickable
    // sits between the scrim and the panel content.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .padding(24.dp)
                .background(Seq1.stone900, RoundedCornerShape(14.dp))
                .border(1.dp, Seq1.display(0.2f), RoundedCornerShape(14.dp))
                .clickable(enabled = false) {}
                .padding(18.dp)
                .testTag("chat-recordings"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("RECORDINGS", color = Seq1.display(0.7f), style = mono(12, track = Track.widest))
            if (recordingsItems(itemsState).isEmpty()) {
                Text(
                    "Nothing recorded yet. Hold + to record a new chat.",
                    color = Seq1.display(0.6f),
                    style = mono(12),
                    modifier = Modifier.testTag("chat-recordings-empty"),
                )
            }
            // The 420dp cap makes long lists scroll inside the panel, so the DONE button stays in
            // view.
            LazyColumn(modifier = Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                recordingsListContent(itemsState, stamp, api, onDone, this)
            }
            // Closes the sheet through the same callback as a scrim tap.
            PButton("DONE", testTag = "chat-recordings-done", onClick = { onDone() }, accent = Seq1.display(0.6f))
        }
    }
}
