package net.midevio.sessions.app.voice

import java.io.File
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.moveOver

/**
 * Local quick-memo store. Each memo is the audio file plus a JSON sidecar:
 *   <storageDir>/recordings/<id>.webm  (or .m4a/.ogg — check the sidecar mimeType)
 *   <storageDir>/recordings/<id>.json
 */
object Recordings {
    /**
     * Sidecars with extra fields still decode instead of being dropped by find and refresh.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Created on every access, so saving still works after the folder is removed.
     */
    private fun dir(): File = File(Platform.host.storageDir, "recordings").also { it.mkdirs() }
    fun audioFile(r: LocalRecording): File {
        // The extension comes from the sidecar mimeType: "audio/mp4" gives .m4a, "audio/ogg" gives
        // .ogg, and anything else gives .webm. Delete and clear rebuild the path the same way.
        val ext = when {
            "mp4" in r.mimeType -> ".m4a"; "ogg" in r.mimeType -> ".ogg"; else -> ".webm"
        }
        return File(dir(), r.id + ext)
    }
    private fun metaFile(id: String) = File(dir(), "$id.json")

    private val _items = MutableStateFlow<List<LocalRecording>>(emptyList())
    val items: StateFlow<List<LocalRecording>> = _items

    /** Save the captured audio (copied out of the temp location) + its sidecar. */
    @Synchronized
    fun save(audio: File, mimeType: String, durationMs: Long, createdAt: Long): LocalRecording {
        // A fresh UUID means a save never overwrites an existing memo.
        val id = UUID.randomUUID().toString()
        val r = LocalRecording(id, mimeType, durationMs, createdAt)
        audio.copyTo(audioFile(r), overwrite = true)
        write(r)
        return r
    }

    @Synchronized
    fun write(r: LocalRecording) {
        // The ".json.tmp" name doesn't end in ".json", so refresh never parses a half-written
        // sidecar.
        val tmp = File(dir(), "${r.id}.json.tmp")
        tmp.writeText(json.encodeToString(LocalRecording.serializer(), r))
        tmp.moveOver(metaFile(r.id))   // write to a temp file, then move it into place
        refresh()
    }

    /** Set (or clear, with a blank string) a memo's user-visible label. */
    fun rename(id: String, label: String) {
        // An unknown or unreadable id is ignored.
        val r = find(id) ?: return
        val trimmed = label.trim()
        write(r.copy(label = trimmed.ifEmpty { null }))
    }

    /** Reads a memo's sidecar; null if it is missing or unreadable. */
    fun find(id: String): LocalRecording? = runCatching {
        json.decodeFromString(LocalRecording.serializer(), metaFile(id).readText())
    }.getOrNull()

    /** Delete a memo's audio file and sidecar. */
    @Synchronized
    fun delete(id: String) {
        // The audio path depends on the sidecar's mimeType, so the sidecar is read before it is
        // deleted.
        find(id)?.let { audioFile(it).delete() }
        metaFile(id).delete()
        refresh()
    }

    /**
     * Empty the local store: read the full list (refreshing first if it is empty)
     * and delete every file pair. Returns the removed entries.
     */
    @Synchronized
    fun clearAll(): List<LocalRecording> {
        // Items may never have been loaded; refreshing first makes sure files on disk are still
        // removed.
        val all = items.value.ifEmpty { refresh(); items.value }
        for (r in all) {
            audioFile(r).delete()
            metaFile(r.id).delete()
        }
        refresh()
        return all
    }

    /**
     * Re-sends [r] as a fresh launch through the Outbox ([VoiceActions.launchRecording]). False
     * when its audio file is gone, so there is nothing to send.
     */
    suspend fun relaunch(r: LocalRecording): Boolean {
        if (!withContext(Dispatchers.IO) { audioFile(r).exists() }) return false
        VoiceActions.launchRecording(r)
        return true
    }

    fun refresh() {
        // listFiles returns null when the folder can't be listed. Unreadable sidecars are skipped,
        // and the newest memo comes first.
        _items.value = (dir().listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { f -> runCatching { json.decodeFromString(LocalRecording.serializer(), f.readText()) }.getOrNull() }
            .sortedByDescending { it.createdAt }
    }
}
