/*
 * Shows one entry of a list of local recordings as a bordered card. The class is itself a
 * composable item function taking an index, so one instance can serve every row. It holds the
 * list, date format, API and callback. Each call finds its recording by index and keeps its button
 * actions in remember.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.core.PrincipalApi

// One recording: label (or timestamp) + duration line, then START A CHAT / DELETE row.
private class RecordingItem(
    private val items: List<LocalRecording>,
    private val stamp: SimpleDateFormat,
    private val api: PrincipalApi,
    private val onDone: () -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val r = items[index]
        // Test tags carry the recording id, so each card and its buttons can be told apart in
        // tests.
        Column(
            Modifier
                .fillMaxWidth()
                .border(1.dp, Seq1.display(0.12f), RoundedCornerShape(10.dp))
                .padding(12.dp)
                .testTag("chat-recording-${r.id}"),
        ) {
            // For example, 125,900 ms gives 125 s and shows as 2:05. Minutes never roll into
            // hours, so 3,700 s shows as 61:40.
            val secs = r.durationMs / 1000
            // A non-null label wins; only otherwise is createdAt formatted with stamp.
            Text(
                "${r.label ?: stamp.format(Date(r.createdAt))} · ${secs / 60}:${"%02d".format(secs % 60)}",
                style = mono(12),
                color = Seq1.display(0.85f),
            )
            // Equal min and max fix the gap at exactly 8dp.
            Spacer(Modifier.heightIn(8.dp, 8.dp))
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The action is rebuilt only when api, the recording or onDone changes, not on
                // every recomposition.
                PButton(
                    "START A CHAT",
                    "chat-recording-start-${r.id}",
                    action = remember(api, r, onDone) { RecordingStartAction(api, r, onDone) },
                )
                // Keyed on the recording alone, since this action takes nothing else.
                PButton(
                    "DELETE",
                    "chat-recording-delete-${r.id}",
                    color = Seq1.red400,
                    action = remember(r) { RecordingDeleteAction(r) },
                )
            }
        }
    }
}
