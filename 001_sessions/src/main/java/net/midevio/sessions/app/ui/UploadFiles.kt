/*
 * Uploads user-picked files through vm.api off the main thread and returns a status line for the
 * UI. A single file goes up as its raw bytes, while several files are first packed into an
 * in-memory zip with a timestamped name. Once the upload returns a link, the function switches to
 * the main dispatcher to copy it to the clipboard, then returns the message. The rest of the file
 * is one-line helpers that read or assign the value of Compose State and MutableState holders for
 * screen, dialog and focus state.
 */
package net.midevio.sessions.app.ui

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.Pane
import net.midevio.sessions.app.PaneSelection
import net.midevio.sessions.app.PickedFile
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.DictatePhase

/**
 * Upload picked files and hand back a status message. A single file is sent as its raw bytes;
 * several files are packed into a zip with one entry per file. The returned link is passed on
 * on the main thread.
 */
internal suspend fun uploadFiles(vm: SessionsViewModel, uris: List<PickedFile>): String =
    withContext(Dispatchers.IO) {
        // Only exactly one file takes the raw path. An empty list falls into the zip branch,
        // uploads an archive with no entries, and reports "0 files zipped".
        val (name, mime, bytes) = if (uris.size == 1) {
            val one = uris[0]
            // The whole file is read into memory, and use closes the stream even if reading
            // throws.
            Triple(one.name(), one.mime(), one.open().use { it.readBytes() })
        } else {
            // The archive is built wholly in memory, so its size is roughly the sum of all picked
            // files.
            val out = ByteArrayOutputStream()
            // Leaving use closes the zip stream, which writes the archive's central directory.
            // That is why toByteArray is called only after this block; calling it inside would
            // give a truncated archive.
            ZipOutputStream(out).use { zip ->
                val used = HashSet<String>()
                for (one in uris) {
                    // ZipOutputStream throws a ZipException on a repeated entry name, so a
                    // picked file whose name is already taken gets a numbered prefix.
                    var entry = one.name()
                    var n = 1
                    // n restarts at 1 for each file. Three files named a.png become "a.png",
                    // "1-a.png" and then "2-a.png", since the third file's "1-a.png" is already
                    // taken.
                    while (!used.add(entry)) entry = "${n++}-${one.name()}"
                    zip.putNextEntry(ZipEntry(entry))
                    // Bytes are streamed into the currently open entry, which must be closed
                    // before putNextEntry starts the next one.
                    one.open().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            // Fourteen digits from year to second in the default time zone, with Locale.UK keeping
            // the digits ASCII. Two uploads in the same second get the same file name.
            val stamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.UK).format(Date())
            Triple("files-$stamp.zip", "application/zip", out.toByteArray())
        }
        // If uploadFile throws, the exception leaves withContext, so nothing is copied and no
        // message is returned.
        val link = vm.api.uploadFile(name, mime, bytes)
        // Clipboard work runs on the main thread, and this call suspends until the copy finishes.
        withContext(Dispatchers.Main) { copyToClipboard(link) }
        // The single-file message says "Image" whatever the file's mime type.
        if (uris.size == 1) "Image ready — link copied" else "${uris.size} files zipped — link copied"
    }

/**
 * Each read helper just returns .value. Inside a composition, that read subscribes the caller to
 * later changes.
 */
private fun readRegion(region: androidx.compose.runtime.State<Region>): Region = region.value
private fun readSelected(selected: androidx.compose.runtime.State<String>): String = selected.value
private fun readOverlay(overlay: androidx.compose.runtime.State<Boolean>): Boolean = overlay.value
private fun readPrefs(prefs: androidx.compose.runtime.State<net.midevio.sessions.core.SessionPrefs>): net.midevio.sessions.core.SessionPrefs = prefs.value
private fun readPane(pane: androidx.compose.runtime.State<Pane>): Pane = pane.value
private fun readPaneSelection(panes: androidx.compose.runtime.State<PaneSelection>): PaneSelection = panes.value
private fun readDictation(dictation: androidx.compose.runtime.State<Pair<String, DictatePhase>>): Pair<String, DictatePhase> = dictation.value
private fun readToast(toast: androidx.compose.runtime.State<String>): String = toast.value
/**
 * Write helpers assign .value, which makes every composition that read the old value recompose.
 */
private fun readShowFilter(showFilter: androidx.compose.runtime.MutableState<Boolean>): Boolean = showFilter.value
private fun writeShowFilter(showFilter: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { showFilter.value = value }
private fun readShowRecordings(showRecordings: androidx.compose.runtime.MutableState<Boolean>): Boolean = showRecordings.value
private fun writeShowRecordings(showRecordings: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { showRecordings.value = value }
private fun readShowAccount(showAccount: androidx.compose.runtime.MutableState<Boolean>): Boolean = showAccount.value
private fun writeShowAccount(showAccount: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { showAccount.value = value }
private fun readShowRecover(showRecover: androidx.compose.runtime.MutableState<Boolean>): Boolean = showRecover.value
private fun writeShowRecover(showRecover: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { showRecover.value = value }
private fun readShowCosign(showCosign: androidx.compose.runtime.MutableState<Boolean>): Boolean = showCosign.value
private fun writeShowCosign(showCosign: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { showCosign.value = value }
private fun readSignFocus(signFocus: androidx.compose.runtime.MutableState<String>): String = signFocus.value
private fun writeSignFocus(signFocus: androidx.compose.runtime.MutableState<String>, value: String) { signFocus.value = value }
private fun readShowPrincipals(showPrincipals: androidx.compose.runtime.MutableState<Boolean>): Boolean = showPrincipals.value
private fun writeShowPrincipals(showPrincipals: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { showPrincipals.value = value }
private fun readShowRescue(showRescue: androidx.compose.runtime.MutableState<Boolean>): Boolean = showRescue.value
private fun writeShowRescue(showRescue: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { showRescue.value = value }
private fun readCrucialOpen(crucialOpen: androidx.compose.runtime.State<Int>): Int = crucialOpen.value
private fun readShowQueues(showQueues: androidx.compose.runtime.MutableState<Boolean>): Boolean = showQueues.value
private fun writeShowQueues(showQueues: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { showQueues.value = value }
private fun readShowGates(showGates: androidx.compose.runtime.MutableState<Boolean>): Boolean = showGates.value
private fun writeShowGates(showGates: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { showGates.value = value }
private fun readGateFocus(gateFocus: androidx.compose.runtime.MutableState<String>): String = gateFocus.value
private fun writeGateFocus(gateFocus: androidx.compose.runtime.MutableState<String>, value: String) { gateFocus.value = value }
private fun readOpenGates(openGates: androidx.compose.runtime.State<List<net.midevio.sessions.core.Gate>>): List<net.midevio.sessions.core.Gate> = openGates.value
