package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Haptics
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.DictatePhase
import net.midevio.sessions.app.voice.Recorder
import net.midevio.sessions.app.voice.VoiceActions

// State accessors and event handlers used by the owner root screen: gate and
// notes counters, the notes and selection flags, upload and drop handling,
// and dictation toggling.
private fun readGatePoke(gatePoke: State<Int>): Int {
    return gatePoke.value
}

private fun readShowNotes(showNotes: MutableState<Boolean>): Boolean {
    return showNotes.value
}

fun writeShowNotes(showNotes: MutableState<Boolean>, z: Boolean) {
    showNotes.value = z
}

private fun readSeenSelection(seenSelection: MutableState<Boolean>): Boolean {
    return seenSelection.value
}

private fun writeSeenSelection(seenSelection: MutableState<Boolean>, z: Boolean) {
    seenSelection.value = z
}

// Unread-notes count shown on the root screen.
private fun readUnreadNotes(unreadNotes: State<Int>): Int {
    return unreadNotes.value
}

private fun readNotesPoke(notesPoke: State<Int>): Int {
    return notesPoke.value
}

// True while an attachment upload is running; blocks a second upload.
private fun readUploading(uploading: MutableState<Boolean>): Boolean {
    return uploading.value
}

fun writeUploading(uploading: MutableState<Boolean>, z: Boolean) {
    uploading.value = z
}

private fun onDictationTapped(s: String) {
    when (val cur = VoiceActions.dictation.value) {
        // No active dictation, so this session starts one. Taps on another session's dictation
        // fall into the else branch and are ignored.
        null -> startDictation(s)
        // Recording on this session → stop; any other phase is left alone.
        else -> if (cur.first == s && cur.second == DictatePhase.RECORDING) { Haptics.light(); Recorder.stop() }
    }
}

// Root-level drop hover flag.
private fun readDropHover(dropHover: MutableState<Boolean>): Boolean {
    return dropHover.value
}

private fun writeDropHover(dropHover: MutableState<Boolean>, z: Boolean) {
    dropHover.value = z
}

private fun onUrisDropped(
    scope: CoroutineScope,
    uploading: MutableState<Boolean>,
    vm: SessionsViewModel,
    uris: List<Any>
) {
    // An empty list does nothing. Files dropped while an upload runs are discarded, not queued.
    if (uris.isNotEmpty() && !readUploading(uploading)) {
        // The flag is set before launching so that a second drop arriving before the coroutine
        // runs is already rejected.
        writeUploading(uploading, true)
        scope.launch {
            try {
                vm.uploadAttachments(uris)
            } finally {
                // Cleared in finally so that a failed or cancelled upload still unblocks later
                // drops; otherwise every later drop would be ignored.
                writeUploading(uploading, false)
            }
        }
    }
}

private fun onDropHoverChanged(dropHover: MutableState<Boolean>, it: Boolean) {
    writeDropHover(dropHover, it)
}

// An armed composer takes the dropped files first; otherwise they are attached here.
private fun onFilesDropped(attach: (List<Any>) -> Unit, files: List<Any>) {
    if (!ComposerDrop.deliver(files)) attach(files)
}
