package net.midevio.sessions.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.r4
import net.midevio.sessions.app.AudioPlayer
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.recover.Disposability
import net.midevio.sessions.app.voice.LaunchController
import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.app.voice.Recordings

/**
 * Full-page list of the recordings saved on this device, with preview playback per row
 * and a two-step "clear all". The preview player lives only as long as this screen.
 */
@Composable
fun RecordingsScreen(vm: SessionsViewModel, onDone: () -> Unit) {
    val items by Recordings.items.collectAsStateWithLifecycle()
    // The key Unit never changes, so this runs once per entry into composition and not on
    // recomposition.
    LaunchedEffect(Unit) { Recordings.refresh() }                  // pick up anything recorded since
    val playingId = remember { mutableStateOf<String?>(null) }
    val player = remember { mutableStateOf<AudioPlayer?>(null) }
    // This releases whichever player is current when the screen leaves composition. Rows and
    // clear-all replace it in the same shared state.
    DisposableEffect(Unit) { onDispose { player.value?.release() } }
    // While this screen shows, the launch button records here ("hold the record button"); leaving
    // it gives the button back to launching.
    DisposableEffect(Unit) {
        LaunchController.recordMode.value = true
        onDispose { LaunchController.recordMode.value = false }
    }
    // ids of recordings whose preview is paused, with the fraction (0..1) it was paused at
    val paused = remember { mutableStateMapOf<String, Float>() }
    // "clear all" is two-phase (tap to arm, tap again to confirm); it disarms on its own after 3s.
    var clearArmed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize().background(Seq1.stone900)) {
        Row(
            Modifier.statusBarsPadding().fillMaxWidth().padding(start = 12.dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 8dp padding is applied inside the 32dp clickable box, giving a 32dp touch target
            // around a 16dp icon.
            Icon(Ic.left, "Close recordings", tint = Seq1.display(0.4f),
                 modifier = Modifier.size(32.dp).clickable(onClick = onDone).padding(8.dp))
            RecordingsGlyph(Seq1.teal, 16)
            Spacer(Modifier.width(8.dp))
            Text("RECORDINGS", color = Seq1.display(0.7f), style = mono(12, tracking = Track.widest))
            if (items.isNotEmpty()) {
                Spacer(Modifier.width(8.dp))
                Text("${items.size} saved", color = Seq1.display(0.35f), style = mono(11).copy(fontStyle = FontStyle.Italic))
            }
            Spacer(Modifier.weight(1f))
            if (items.isNotEmpty()) {
                if (clearArmed) {
                    Text("CONFIRM CLEAR ALL", color = Seq1.amber300,
                         modifier = Modifier
                             .background(Seq1.amber400.copy(alpha = 0.10f), r4)
                             .border(1.dp, Seq1.amber400.copy(alpha = 0.7f), r4)
                             .clickable {
                                 // Disarming before the work makes the header revert to CLEAR ALL
                                 // at once.
                                 clearArmed = false
                                 scope.launch {
                                     // Playback is stopped and released before any file is
                                     // removed, so no preview is left running on a removed
                                     // recording.
                                     playingId.value = null
                                     player.value?.release(); player.value = null
                                     paused.clear()
                                     // remove one at a time so an individual failure doesn't abort the rest
                                     Recordings.items.value.forEach {
                                         runCatching { vm.removeRecording(it) }
                                     }
                                 }
                             }
                             .padding(horizontal = 8.dp, vertical = 4.dp),
                         style = mono(10, tracking = Track.widest),
                    )
                    // This effect exists only while armed. Confirming, or the list going empty,
                    // cancels it, and each new arming starts a fresh 3s timer.
                    LaunchedEffect(Unit) { delay(3000); clearArmed = false }     // auto-disarm if never confirmed
                } else {
                    Text("CLEAR ALL", color = Seq1.display(0.4f),
                         modifier = Modifier
                             .border(1.dp, Seq1.display(0.10f), r4)
                             .clickable { clearArmed = true }
                             .padding(horizontal = 8.dp, vertical = 4.dp),
                         style = mono(10, tracking = Track.widest),
                    )
                }
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Seq1.display(0.10f)))

        if (items.isEmpty()) {
            Text(
                "No recordings yet \u2014 hold the record button to start. Recordings stay on this device until you copy them.",
                modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 32.dp, end = 24.dp),
                color = Seq1.display(0.3f), style = mono(12, tracking = Track.wide),
                textAlign = TextAlign.Center,
            )
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Item keys are recording ids, so each row's state follows its recording. Only the
            // playing row gets the player; a paused row shows where it stopped.
            items(items, key = { it.id }) { r ->
                RecordingRow(
                    vm, r,
                    playing = playingId.value == r.id,
                    onPlay = {
                        if (playingId.value == r.id) pause(player, playingId, paused)
                        else play(player, paused, playingId, r, paused[r.id] ?: 0f)
                    },
                    player = player.value.takeIf { playingId.value == r.id },
                    pausedAt = paused[r.id],
                    // A scrub pauses this row if it is playing, and reports whether it was.
                    onScrubStart = {
                        val was = playingId.value == r.id
                        if (was) pause(player, playingId, paused)
                        was
                    },
                    // A seek on a playing clip plays on from the new position; otherwise the
                    // position is kept for the next play.
                    onScrubEnd = { frac, wasPlaying ->
                        if (wasPlaying) play(player, paused, playingId, r, frac) else paused[r.id] = frac
                    },
                )
            }
        }
    }
}

/**
 * Starts [r] from [from] (0..1) on a fresh platform player, releasing any other one first. When it
 * plays to the end on its own the row goes back to not playing.
 */
internal fun play(
    player: MutableState<AudioPlayer?>,
    paused: SnapshotStateMap<String, Float>,
    playingId: MutableState<String?>,
    r: LocalRecording,
    from: Float,
) {
    pause(player, playingId, paused)
    lateinit var p: AudioPlayer
    p = Platform.host.newAudioPlayer(Recordings.audioFile(r)) {
        if (player.value === p) {
            p.release(); player.value = null; playingId.value = null
        }
    }
    if (from > 0f) p.seekTo((from * p.durationMs).toInt())
    paused.remove(r.id)
    player.value = p
    playingId.value = r.id
}

/** Stops the playing recording, if any, and keeps where it stopped in [paused]. */
internal fun pause(
    player: MutableState<AudioPlayer?>,
    playingId: MutableState<String?>,
    paused: SnapshotStateMap<String, Float>,
) {
    val p = player.value
    val id = playingId.value
    if (p != null && id != null) {
        paused[id] = (p.positionMs.toFloat() / p.durationMs.coerceAtLeast(1)).coerceIn(0f, 1f)
    }
    p?.release()
    player.value = null
    playingId.value = null
}

/** The screen's heading glyph. */
@Composable
private fun RecordingsGlyph(color: Color, size: Int) {
    Icon(Ic.mic, null, Modifier.size(size.dp), tint = color)
}

/** A recording's name until it is given one: when it was made. */
private fun defaultLabel(createdAt: Long): String = SimpleDateFormat("d MMM, HH:mm", Locale.UK).format(Date(createdAt))

/**
 * Whole seconds as m:ss; 125400 ms gives "2:05". Minutes are not wrapped into hours.
 */
private fun mmss(ms: Long): String {
    val secs = ms / 1000
    return "${secs / 60}:${"%02d".format(secs % 60)}"
}

/** How long ago [createdAt] was, e.g. "just now" or "3 h ago". */
private fun relative(createdAt: Long): String =
    Disposability.ago(((System.currentTimeMillis() - createdAt) / 1000).coerceAtLeast(0))

/** [net.midevio.sessions.app.voice.Waveform.peaks] over a recording's audio file; null when it can't be decoded. */
private fun peaksOf(recording: LocalRecording): FloatArray? =
    net.midevio.sessions.app.voice.Waveform.peaks(Recordings.audioFile(recording))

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
    val scope = rememberCoroutineScope()
    var copyState by remember { mutableStateOf("idle") }
    var launchState by remember { mutableStateOf("idle") }
    var deleteArmed by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    // A null label shows a label built from createdAt. Editing starts from that same text.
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
            // The weight gives this column the remaining width, so the fixed icons keep their
            // space and a long label is ellipsized.
            Column(Modifier.weight(1f).padding(horizontal = 6.dp)) {
                if (editing) {
                    // This state lives only while the field is composed, so each edit starts from
                    // the current label and leaving edit mode drops any uncommitted text.
                    var text by remember { mutableStateOf(label) }
                    val focus = remember { FocusRequester() }
                    // Only the IME Done action commits the rename, with surrounding whitespace
                    // trimmed. Losing focus keeps edit mode open.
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
                    // Runs once each time edit mode opens, because the effect leaves composition
                    // when editing is false.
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
            StateIcon(
                icon = Ic.copy, desc = "Copy as dictation", state = copyState,
                onClick = {
                    copyState = "working"
                    scope.launch {
                        // The line is sealed and uploaded once; later copies reuse the stored line.
                        copyState = runCatching {
                            val line = r.dictationString
                                ?: withContext(Dispatchers.IO) { recordingDictationLine(r, label, vm) }
                            vm.text().clip(line, "dictation")
                        }.fold({ "done" }, { "error" })
                        delay(if (copyState == "done") 2500 else 3000); copyState = "idle"
                    }
                },
            )
            StateIcon(
                icon = Ic.rocket, desc = "Launch session", state = launchState,
                onClick = {
                    launchState = "working"
                    scope.launch {
                        // The icon stays "working" until relaunch returns, then shows "done" or
                        // "error" for 1600 ms before going back to "idle".
                        val ok = Recordings.relaunch(r)
                        launchState = if (ok) "done" else "error"
                        delay(1600); launchState = "idle"
                    }
                },
            )
            // The three-second disarm timer starts fresh each time CONFIRM appears, since its
            // effect leaves composition with it.
            if (deleteArmed) {
                Text(
                    "CONFIRM", style = mono(10, tracking = Track.widest), color = Seq1.amber300,
                    modifier = Modifier
                        .background(Seq1.amber400.copy(alpha = 0.10f), r4)
                        .border(1.dp, Seq1.amber400.copy(alpha = 0.70f), r4)
                        .clickable {
                            if (playing) onPlay()
                            // Playback is stopped before the recording is removed here and its
                            // uploaded copy in the background. onPlay is a toggle, so it is
                            // called only while playing, to pause rather than start.
                            vm.removeRecording(r)
                        }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                )
                // Disarm the confirmation after a few seconds.
                LaunchedEffect(Unit) { delay(3000); deleteArmed = false }
            } else {
                RowIcon(
                    icon = Ic.trash, desc = "Delete recording",
                    tint = Seq1.display(0.4f), size = 14, onClick = { deleteArmed = true },
                )
            }
        }
        Waveform(r, player, pausedAt, onScrubStart, onScrubEnd)
    }
}

@Composable
private fun Waveform(
    r: LocalRecording,
    player: AudioPlayer?,
    pausedAt: Float?,
    onScrubStart: () -> Boolean,
    onScrubEnd: (Float, Boolean) -> Unit,
) {
    // Peaks are computed off the main thread and recomputed only when the recording id changes;
    // until they arrive, only the playhead is drawn.
    val peaks by produceState<FloatArray?>(null, r.id) {
        value = withContext(Dispatchers.Default) { peaksOf(r) }
    }
    var progress by remember { mutableFloatStateOf(0f) }
    // The x (0..1) being dragged while the finger is down; null otherwise. While set it replaces
    // `progress` for the playhead so it tracks the finger.
    val scrubAt = remember { mutableStateOf<Float?>(null) }
    LaunchedEffect(player) {
        while (player != null) {
            // Dividing by at least 1 keeps a zero duration from dividing by zero, and any failure
            // reading the player shows 0 instead of throwing. Polling every 16 ms gives roughly
            // one update per 60 Hz frame.
            progress = runCatching { player.positionMs.toFloat() / player.durationMs.coerceAtLeast(1) }
                .getOrDefault(0f)
            delay(16)
        }
    }
    val scope = rememberCoroutineScope()
    // Seconds under the finger while scrubbing; cleared when this recording's bar leaves.
    val scrubber = remember(r.id) { mutableStateOf<Float?>(null) }
    DisposableEffect(r.id) {
        onDispose { scrubber.value = null }
    }
    val DUR = r.durationMs / 1000.0
    // The gesture block restarts only when r.id changes, so it reads the callbacks and pausedAt
    // through this state to see the newest ones.
    val latest = rememberUpdatedState(Triple(onScrubStart, onScrubEnd, pausedAt))
    // Drag the bar to move the playhead; on release onScrubEnd gets the fraction and what
    // onScrubStart reported when the drag began.
    Canvas(
        Modifier
            .padding(top = 8.dp)
            .fillMaxWidth()
            .height(40.dp)
            .semantics {
                contentDescription = "Waveform"
            }
            .pointerInput(r.id) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    val wasPlaying = latest.value.first()
                    // For example, a touch at 150 px on a 300 px bar gives 0.5, and with a 120 s
                    // recording the scrubber shows 60 s.
                    var x = (down.position.x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f)
                    scrubAt.value = x
                    scrubber.value = (x * DUR).toFloat()
                    down.consume()
                    while (true) {
                        // If the pointer disappears from the event without an up, the drag still
                        // ends with the last x.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        x = (change.position.x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f)
                        scrubAt.value = x
                        scrubber.value = (x * DUR).toFloat()
                        change.consume()
                        if (change.changedToUpIgnoreConsumed()) break
                    }
                    // Setting progress right away keeps the playhead from jumping back before the
                    // next poll.
                    progress = x
                    scrubAt.value = null
                    scrubber.value = null
                    latest.value.second(x, wasPlaying)
                }
            }
    ) {
        val bars = peaks
        // The finger wins over the paused position, which wins over the polled progress.
        val shown = (scrubAt.value ?: pausedAt ?: progress).coerceIn(0f, 1f)
        if (bars != null && bars.isNotEmpty()) {
            val step = size.width / bars.size
            bars.forEachIndexed { i, peak ->
                val h = (peak.coerceIn(0f, 1f) * size.height).coerceAtLeast(1f)
                drawRect(
                    color = if (i * step <= size.width * shown) Color.White else Color.Gray,
                    topLeft = Offset(i * step, (size.height - h) / 2),
                    size = Size(step * 0.6f, h),
                )
            }
        }
        drawRect(Color.White, Offset(size.width * shown - 1f, 0f), Size(2f, size.height))
    }
}

/** Small clickable icon button. */
@Composable
private fun RowIcon(icon: ImageVector, desc: String, tint: Color, size: Int, onClick: () -> Unit) {
    // The 28dp box fixes the tap area whatever icon size is passed, so rows keep their spacing.
    Box(
        modifier = Modifier
            .size(28.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The box's 28dp bound caps this, so a size above 28 still draws at 28dp.
        Icon(icon, desc, tint = tint, modifier = Modifier.size(size.dp))
    }
}

/** Action indicator — shows working/done/error glyphs; clickable only when idle or in error. */
@Composable
private fun StateIcon(icon: ImageVector, desc: String, state: String, onClick: () -> Unit) {
    // Any state besides "idle" and "error" is not clickable, including unknown strings.
    val enabled = state == "idle" || state == "error"
    Box(
        modifier = Modifier
            .size(28.dp)
            .clickable(
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Every branch is 14dp, so switching state never shifts the row. An unknown state draws
        // like idle but ignores taps. "error" keeps the action icon in red so a tap retries.
        when (state) {
            "done" ->
                Icon(
                    Ic.check,
                    desc,
                    tint = Seq1.teal,
                    modifier = Modifier.size(14.dp),
                )
            "error" ->
                Icon(
                    icon,
                    desc,
                    tint = Seq1.red400,
                    modifier = Modifier.size(14.dp),
                )
            "working" ->
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    strokeWidth = 1.5.dp,
                    color = Seq1.display(0.4f),
                )
            else ->
                Icon(
                    icon,
                    desc,
                    tint = Seq1.display(0.4f),
                    modifier = Modifier.size(14.dp),
                )
        }
    }
}
