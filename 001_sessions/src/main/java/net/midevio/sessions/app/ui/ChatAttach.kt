package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.PickedFile
import net.midevio.sessions.app.voice.VoiceActions
import net.midevio.sessions.core.SessionsApi
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Upload picked files to the hub. Multiple files → one zip. Returns the Attachment. */
suspend fun uploadPickedFiles(api: SessionsApi, files: List<PickedFile>): Attachment =
    withContext(Dispatchers.IO) {
        val (name, mime, bytes) = if (files.size == 1) {
            val f = files[0]
            Triple(f.name(), f.mime(), f.open().use { it.readBytes() })
        } else {
            val zipped = ByteArrayOutputStream()
            ZipOutputStream(zipped).use { zip ->
                for (f in files) {
                    // Two files with the same name make putNextEntry throw, and the whole upload
                    // fails with a toast.
                    zip.putNextEntry(ZipEntry(f.name()))
                    f.open().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            // Second resolution; Locale.UK keeps the digits ASCII.
            val stamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.UK).format(Date())
            Triple("files-$stamp.zip", "application/zip", zipped.toByteArray())
        }
        val url = api.uploadFile(name, mime, bytes)
        // For several files the size is the zip's size, not the sum of the originals.
        Attachment(url, name, mime, bytes.size.toLong())
    }

/**
 * Build and bind the attach machinery in one step: the file picker, the
 * camera, and this composer's drag-drop handler — uploading and handing the
 * result to [onUrl] — reporting failures as toasts. Returns null when no hub
 * is attached.
 */
@Composable
fun rememberComposerAttach(
    api: SessionsApi?,
    region: Region,
    session: String,
    onUrl: (Attachment) -> Unit,
): ComposerAttach? {
    var uploading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Uploads finish asynchronously; always read the freshest onUrl instead of
    // the lambda captured when the upload started.
    val latestOnUrl by rememberUpdatedState(onUrl)
    // uploading is read when the lambda runs, not when it is built, so a second pick during an
    // upload is dropped.
    val upload: (List<PickedFile>) -> Unit = remember(api, scope) {
        { files ->
            if (api != null && files.isNotEmpty() && !uploading) {
                uploading = true
                scope.launch {
                    runCatching { uploadPickedFiles(api, files) }
                        .onSuccess { a -> latestOnUrl(a) }
                        .onFailure { e -> VoiceActions.showToast("Upload failed: ${e.message}") }
                    // Reset after both success and failure, since runCatching absorbs any
                    // exception; otherwise the composer would stay locked.
                    uploading = false
                }
            }
        }
    }
    val pick = rememberFilePicker(upload)
    val camera = rememberCameraCapture { f -> upload(listOf(f)) }
    // The picker and camera are remembered before this return so the same composable calls run
    // whether or not api is null.
    api ?: return null // Register only with a live upload pipeline.
    ComposerDrop.Register(region, session, upload)
    return ComposerAttach(pick, upload, uploading, camera)
}

fun humanSize(bytes: Long): String = when {
    bytes < 1_000L -> "$bytes B"
    // Decimal units: 1_500 gives "1.5 kB" and 2_500_000 gives "2.5 MB", always with a dot.
    bytes < 1_000_000L -> "%.1f kB".format(Locale.UK, bytes / 1000.0)
    else -> "%.1f MB".format(Locale.UK, bytes / 1_000_000.0)
}

/** Prepend each attachment as a markdown link above the typed text. */
fun messageWithAttachments(staged: List<Attachment>, draft: String): String {
    // Replace [ and ] in the label so it can't close the markdown link early.
    fun label(s: String) = s.replace("[", "(").replace("]", ")")
    val md = staged.map { a ->
        if (a.isImage) "![${label(a.name)}](${a.url})"
        else "[${label(a.name)} · ${humanSize(a.size)}](${a.url})"
    }.joinToString("\n")
    // A blank draft or an empty staged list is dropped, so both empty give "".
    return listOf(md, draft.trim())
        .filter { it.isNotBlank() }
        .joinToString("\n\n")
        .trim()
}
