package net.midevio.sessions.app.ui

import net.midevio.kit.core.VoiceCrypto
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.app.voice.Recordings
import net.midevio.sessions.core.presignDictation
import net.midevio.sessions.core.putToR2

/** Seal a recording, put it to R2, persist the dictation line on the record,
 *  and return the line. */
internal suspend fun recordingDictationLine(
    r: LocalRecording,
    label: String,
    vm: SessionsViewModel,
): String {
    val sealed = VoiceCrypto.seal(Recordings.audioFile(r).readBytes())
    // Runs of characters other than letters, digits, _ and - become one "-", capped at 60
    // characters; e.g. "Team sync #2" gives "Team-sync-2". Empty falls back to "recorder".
    val slug = label.replace(Regex("[^a-zA-Z0-9_-]+"), "-").take(60).ifEmpty { "recorder" }
    val p = vm.api.presignDictation(slug, r.id.replace("-", ""))
    vm.api.putToR2(p.uploadUrl, sealed.payload)
    val line = "dictation: ${p.publicUrl} k=${sealed.keyB64}"
    // Storing r2Key lets the remote copy be deleted later; the stored line lets later copies skip
    // re-uploading.
    Recordings.write(r.copy(r2Key = p.key, dictationString = line))
    return line
}
