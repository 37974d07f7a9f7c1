package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.r4
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.Recordings

/**
 * Full-page list of the recordings saved on this device, with preview playback per row
 * and a two-step "clear all". The preview player lives only as long as this screen.
 */
@Composable
fun RecordingsScreen(vm: SessionsViewModel, onClose: () -> Unit) {
    val items by Recordings.items.collectAsStateWithLifecycle()
    // The key Unit never changes, so this runs once per entry into composition and not on
    // recomposition.
    LaunchedEffect(Unit) { Recordings.refresh() }                  // pick up anything recorded since
    val playingId = remember { mutableStateOf<String?>(null) }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    // This releases whichever player is current when the screen leaves composition. Rows and
    // clear-all replace it in the same shared state.
    DisposableEffect(Unit) { onDispose { player.value?.release() } }
    // ids of recordings whose preview is paused
    val paused = remember { mutableStateMapOf<String, Unit>() }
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
                 modifier = Modifier.size(32.dp).clickable(onClick = onClose).padding(8.dp))
            RecordingsGlyph(Seq1.teal, 16)
            Spacer(Modifier.width(8.dp))
            Text("RECORDINGS", color = Seq1.display(0.7f), style = mono(12, track = Track.widest))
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
                         style = mono(10, track = Track.widest),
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
                         style = mono(10, track = Track.widest),
                    )
                }
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Seq1.display(0.10f)))

        if (items.isEmpty()) {
            Text(
                "No recordings yet \u2014 hold the record button to start. Recordings stay on this device until you copy them.",
                modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 32.dp, end = 24.dp),
                color = Seq1.display(0.3f), style = mono(12, track = Track.wide),
                textAlign = TextAlign.Center,
            )
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One heading per session, followed by that session's recordings.
            items.groupBy { it.sessionLabel }.forEach { (label, group) ->
                item(key = "hdr-$label") {
                    // Null and blank labels both read SESSION UNLABELED. groupBy keeps groups in
                    // the order each label first appears in items.
                    SettingsSectionLabel(
                        if (label?.isNotBlank() == true) "SESSION · ${label.uppercase()}" else "SESSION UNLABELED",
                        Modifier.padding(top = 8.dp, bottom = 2.dp),
                    )
                }
                // Starting drops this row's paused mark so its playing state can show. Stopping
                // leaves playingId as it is, because both callers clear it before calling. Item
                // keys are recording ids, so each row's state follows its recording across
                // regrouping.
                items(group, key = { it.id }) { r ->
                    RecordingRow(
                        r = r, vm = vm, playingId = playingId, player = player,
                        paused = r.id in paused,
                        onPlayingChanged = { on -> if (on) paused.remove(r.id); playingId.value = if (on) r.id else r.id.takeIf { _ -> playingId.value == r.id }?.let { null } ?: playingId.value },
                    )
                }
            }
        }
    }
}

@Composable
private fun RecordingRow(
    r: LocalRecording,
    vm: SessionsViewModel,
    playingId: MutableState<String?>,
    player: MutableState<MediaPlayer?>,
    paused: Boolean,
    onPlayingChanged: (Boolean) -> Unit,
) {
    // A row shows as playing only when it holds playingId and is not marked paused.
    val playing = playingId.value == r.id && !paused
    val scope = rememberCoroutineScope()
    // With plain remember, the armed state is lost when the row leaves composition, for example
    // when it is scrolled away.
    var confirmDelete by remember { mutableStateOf(false) }   // arm-then-confirm for the destructive trash
    Column {
        // control row: preview toggle, then a weight spacer pushing the action cluster to the end
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The 6dp padding inside the 28dp clickable circle leaves a 16dp glyph.
            Icon(
                imageVector = if (playing) Ic.pause else Ic.play,
                contentDescription = if (playing) "Pause preview" else "Preview recording",
                modifier = Modifier.size(28.dp)
                    .background(if (playing) Seq1.amber400.copy(alpha = 0.15f) else Seq1.stone700.copy(alpha = 0.6f), CircleShape)
                    .border(1.dp, if (playing) Seq1.amber400.copy(alpha = 0.6f) else Seq1.display(0.1f), CircleShape)
                    .clickable {
                        // A non-null result from startRecordingPlayback marks this row as playing.
                        // A null result means nothing started, so the id is cleared only if it
                        // still names this row. The completion callback clears it when playback
                        // ends on its own. Pausing keeps the player rather than releasing it.
                        if (playing) { player.value?.pause(); playingId.value = null; onPlayingChanged(false) }
                        else startRecordingPlayback(r, player) { playingId.value = null; onPlayingChanged(false) }
                            ?.let { playingId.value = r.id; onPlayingChanged(true) } ?: playingId.let { p -> if (p.value == r.id) { p.value = null } }
                    }
                    .padding(6.dp),
                tint = if (playing) Seq1.amber300 else Seq1.display(0.6f),
            )
            Spacer(Modifier.weight(1f))
            // There are always four actions. The delete slot is index 3, which tintAt colours
            // amber in both its armed and unarmed form.
            RecActionRow(
                actions = listOf(
                    Ic.play to "Reuse" to {
                        // This always reports true, unlike Share and Delete, which pass on their
                        // own result.
                        vm.reuseAsLoop(r); true
                    },
                    Ic.share to "Share" to {
                        // Preview is stopped and released before sharing, the same as for Copy to
                        // device.
                        playingId.value = null; player.value?.stop(); player.value?.release(); player.value = null
                        val s = runCatching { shareRecording(r) }
                            .getOrDefault(false)
                        s
                    },
                    Ic.download to "Copy to device" to { ok: (Int, Int) -> Unit ->
                        playingId.value = null; player.value?.stop(); player.value?.release(); player.value = null
                        // If the call throws, the callback still gets (-1, -1), so the caller
                        // always receives an outcome.
                        runCatching { vm.saveRecordingToDevice(r, ok) }
                            .onFailure { ok(-1, -1) }
                        Unit
                    },
                ) + if (confirmDelete) listOf(
                    (@Composable { Text("CONFIRM DELETE", color = Seq1.amber300, style = mono(12).copy(letterSpacing = 1.sp)) } to {
                        // The arm is dropped only on success, so a failed removal stays armed
                        // until the 3s timer fires.
                        val removed = runCatching { vm.removeRecording(r) }
                            .getOrDefault(false)
                        if (removed) confirmDelete = false; removed
                    }),
                ) else listOf(
                    Ic.trash to "Delete" to {   // first tap arms; CONFIRM DELETE removes
                        confirmDelete = true
                        // disarm after 3s if not confirmed
                        scope.launch { delay(3000); confirmDelete = false }
                        false   // stay in the list while armed
                    },
                ),
                tintAt = { i, _ -> if (i == 3) Seq1.amber300 else Seq1.display(0.6f) },
                labelStyle = mono(12).copy(letterSpacing = 0.6.sp),
                iconFontSize = 13.sp,
                primaryArmMs = 1500,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            val state = r.state
            val stateStyle = when (state.color) {
                RecStateColor.Teal  -> Seq1.Mono10Teal
                RecStateColor.Green -> Seq1.Mono10FerGreen
                RecStateColor.Grey  -> Seq1.Mono10Display28
                RecStateColor.None  -> null                   // falls back to mono(10)
            }
            Text(state.label, style = stateStyle ?: mono(10))
            // The dot is always teal, whatever the state colour.
            Box(Modifier.size(8.dp).background(Seq1.teal.copy(alpha = 0.6f), CircleShape))
            // weight(1f) gives the file name whatever width remains, cut to one ellipsized line.
            Text(r.fileName, style = mono(10), overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f))
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.width(3.dp).height(10.dp).background(Seq1.grain(0.5f)))
            Text(r.timestampLabel(), style = mono(10))
        }
        Text("${r.contextLabel} · CONDITIONS AUTO (AES)" + r.participantNameLabel(), style = Seq1.body11.copy(fontStyle = FontStyle.Italic))
    }
}
