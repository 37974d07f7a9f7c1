/*
 * Renders one saved recording as a bordered card: a header row with a play toggle, a label that
 * can be tapped to edit in place, duration and age, then copy, launch and delete controls, with
 * the waveform drawn underneath. Feedback for copy and launch is kept as plain strings in
 * remembered state, and coroutines started from the row's scope reset it to "idle" after a delay.
 * Playback and scrubbing are not handled here. They go to the player and callbacks passed in, so
 * the caller decides which row is playing.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.r4
import net.midevio.sessions.app.AudioPlayer
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.app.voice.Recordings

// One recording's card: play, inline label editing, copy, launch,
// two-step delete and the waveform below.
@Composable
internal fun RecordingRow(
    vm: SessionsViewModel,
    r: LocalRecording,
    playing: Boolean,
    onPlay: () -> Unit,
    player: AudioPlayer?,
    pausedAt: Float?,
    onScrubStart: () -> Boolean,
    onScrubEnd: (Float, Boolean) -> Unit,
) {
    // This scope belongs to this row's composition, so any pending reset coroutines are cancelled
    // if the row leaves the screen.
    val scope = rememberCoroutineScope()
    // Copy goes "idle" to "done" and back after 1400 ms. Launch goes "idle" to "launching", then
    // to "done" or "fail", and back after 1600 ms. StateIcon receives these strings as they are.
    var copyState by remember { mutableStateOf("idle") }
    var launchState by remember { mutableStateOf("idle") }
    var deleteArmed by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    // An unlabeled recording shows defaultLabel(createdAt), and editing starts from that text too.
    val label = r.label ?: defaultLabel(r.createdAt)

    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, Seq1.display(0.10f), r4)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RowIcon(
                icon = if (playing) Ic.pause else Ic.play,
                desc = if (playing) "Pause" else "Play",
                tint = Seq1.display(0.5f), size = 16, onClick = onPlay,
            )
            // weight(1f) gives this column whatever width the icons leave, so a long label gets an
            // ellipsis instead of pushing the icons off.
            Column(Modifier.weight(1f).padding(horizontal = 6.dp)) {
                if (editing) {
                    // This state lives inside the editing branch, so it is seeded fresh from the
                    // current label each time editing starts. Within this function, the text is
                    // saved only on the keyboard's Done action, trimmed.
                    var text by remember { mutableStateOf(label) }
                    val focus = remember { FocusRequester() }
                    BasicTextField(
                        value = text,
                        onValueChange = { text = it },
                        singleLine = true,
                        textStyle = mono(12, FontWeight.Bold, Track.wide)
                            .copy(color = Seq1.display(0.8f)),
                        cursorBrush = SolidColor(Seq1.teal),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = {
                            Recordings.rename(r.id, text.trim())
                            editing = false
                        }),
                        modifier = Modifier.tracksTextFocus().fillMaxWidth().focusRequester(focus),
                    )
                    // Runs once each time the field enters composition, so tapping the label
                    // focuses the field straight away.
                    LaunchedEffect(Unit) { focus.requestFocus() }
                } else {
                    Text(
                        label,
                        style = mono(12, FontWeight.Bold, Track.wide),
                        color = Seq1.display(0.7f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.clickable { editing = true },
                    )
                }
                Text(
                    mmss(r.durationMs) + " · " + relative(r.createdAt),
                    style = mono(10), color = Seq1.display(0.3f),
                )
            }
            // Copies dictationText when it is present and otherwise the label, trimmed, tagged
            // "dictation".
            StateIcon(
                icon = Ic.copy, desc = "Copy as dictation", state = copyState,
                onClick = {
                    val text = (r.dictationText ?: label).trim()
                    vm.text().clip(text, "dictation")
                    copyState = "done"; scope.launch { delay(1400); copyState = "idle" }
                },
            )
            StateIcon(
                icon = Ic.rocket, desc = "Launch session", state = launchState,
                onClick = {
                    launchState = "launching"
                    scope.launch {
                        // relaunch suspends. Its Boolean result picks "done" or "fail", and the
                        // 1600 ms hold applies to both outcomes.
                        val ok = Recordings.relaunch(r)
                        launchState = if (ok) "done" else "fail"
                        delay(1600); launchState = "idle"
                    }
                },
            )
            // Deletion takes two steps: the trash icon only arms it, and CONFIRM then replaces the
            // icon until it is tapped or times out.
            if (deleteArmed) {
                Text(
                    "CONFIRM", style = mono(10, letterSpacing = Track.widest), color = Seq1.amber300,
                    modifier = Modifier
                        .background(Seq1.amber400.copy(alpha = 0.10f), r4)
                        .border(1.dp, Seq1.amber400.copy(alpha = 0.70f), r4)
                        .clickable {
                            // A playing row is first toggled off through the same callback as the
                            // play button.
                            if (playing) onPlay()
                            // The async deletion runs in the row's scope, and Recordings.delete is
                            // called right after without waiting for it.
                            scope.launch { deleteRecordingAsync(r, vm) }
                            Recordings.delete(r.id)
                        }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                )
                // Disarm the confirmation after a few seconds.
                LaunchedEffect(Unit) { delay(3000); deleteArmed = false }
            } else {
                // Tapping the trash icon deletes nothing. It only sets deleteArmed.
                RowIcon(
                    icon = Ic.trash, desc = "Delete recording",
                    tint = Seq1.display(0.4f), size = 14, onClick = { deleteArmed = true },
                )
            }
        }
        // The waveform spans the full card width below the header and receives the player, the
        // pause position and the scrub callbacks unchanged.
        Waveform(r, player, pausedAt, onScrubStart, onScrubEnd)
    }
}
