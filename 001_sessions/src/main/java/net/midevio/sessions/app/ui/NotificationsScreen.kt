package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.DrLinks
import net.midevio.sessions.app.GateLinks
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.Shortcut
import net.midevio.sessions.app.Shortcuts
import net.midevio.sessions.core.Note
import net.midevio.sessions.core.SessionRules
import net.midevio.sessions.core.SessionsApi

// Process-wide cache of the notification list and the unread count the header shows.
object NotesStore {
    /**
     * Null means no fetch has succeeded yet, which is kept apart from an empty list.
     */
    private val _notes = MutableStateFlow<List<Note>?>(null)
    val notes: StateFlow<List<Note>?> = _notes.asStateFlow()

    private val _unread = MutableStateFlow(0)
    val unread: StateFlow<Int> = _unread.asStateFlow()

    /// Message for the last failed refresh; null after a successful one.
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    val poke: MutableStateFlow<Int> = MutableStateFlow(0)

    /// Returns whether the fetch succeeded; on failure the last good list is kept and an error
    /// message is set. Cancellation is rethrown.
    suspend fun refresh(api: SessionsApi): Boolean =
        try {
            val r = api.notifications()
            _notes.value = r.notifications
            _unread.value = r.unread
            _error.value = null
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _error.value = if (_notes.value == null) "Notifications unavailable — retrying" else "Not updated — retrying"
            false
        }

    /// Marks [ids] read here at once, then on the server; [all] marks every note. The server's
    /// unread count is taken as the truth.
    suspend fun markRead(api: SessionsApi, ids: Set<String>, all: Boolean = false) {
        _notes.value = _notes.value?.map { if (all || it.id in ids) it.copy(read = true) else it }
        _unread.value = api.markNotesRead(ids.toList(), all).unread
    }

    /// Drops [ids] from the list here at once, then on the server.
    suspend fun dismiss(api: SessionsApi, ids: Set<String>) {
        _notes.value = _notes.value?.filterNot { it.id in ids }
        _unread.value = api.dismissNotes(ids.toList()).unread
    }
}

/** Where a tap on a note leads. */
object NoteRules {
    /** The app link the note carries (gate, co-sign, rescue, sign), else its session's chat; null
     *  when it has neither, and a web link is opened instead. */
    fun target(n: Note): Shortcut? =
        n.link?.let { GateLinks.parse(it) ?: DrLinks.parse(it) } ?: n.session?.let { Shortcut.OpenChat(it) }

    /** The note's level as a colour: errors red, warnings amber, the rest teal. */
    fun colour(level: String): Color = when (level) {
        "error", "critical" -> Seq1.red400
        "warn", "warning" -> Seq1.amber400
        else -> Seq1.teal
    }
}

/**
 * The notifications list: a tap marks a note read, then opens its shortcut target or, failing
 * that, its web link; × dismisses it.
 */
@Composable
fun NotificationsScreen(vm: SessionsViewModel, wide: Boolean, onClose: () -> Unit) {
    val notes by NotesStore.notes.collectAsStateWithLifecycle()
    val unread by NotesStore.unread.collectAsStateWithLifecycle()
    val error by NotesStore.error.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { NotesStore.refresh(vm.api) }
    PlatformBackHandler(onBack = onClose)

    Column(Modifier.fillMaxSize().background(Seq1.stone900).testTag("notes-screen")) {
        RecoverHeader(if (unread > 0) "NOTIFICATIONS · $unread NEW" else "NOTIFICATIONS", "Close notifications", "notes-close", onClose) {
            if (unread > 0) {
                Text(
                    "READ ALL", Modifier.clickable { markRead(scope, vm, emptySet(), all = true) }.padding(8.dp).testTag("notes-read-all"),
                    color = Seq1.teal, style = mono(10, tracking = Track.widest),
                )
            }
        }
        error?.let { Text(it, Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = Seq1.amber400, style = mono(10)) }
        val list = notes
        when {
            list == null -> Text("LOADING…", Modifier.padding(16.dp), color = Seq1.display(0.3f), style = mono(10, tracking = Track.widest))
            list.isEmpty() -> Text("NOTHING NEW", Modifier.padding(16.dp), color = Seq1.display(0.3f), style = mono(10, tracking = Track.widest))
            else -> LazyColumn(Modifier.fillMaxSize()) {
                items(list, key = { it.id }) { n ->
                    NoteRow(n, onClick = {
                        if (!n.read) markRead(Platform.host.appScope, vm, setOf(n.id))
                        val target = NoteRules.target(n)
                        if (target == null) {
                            // Only links starting with "http" are opened. A null or other link does
                            // nothing beyond marking the note read.
                            n.link?.takeIf { it.startsWith("http") }?.let(Platform.host::openUrl)
                        } else {
                            // The shortcut is emitted only after onClose has run.
                            onClose()
                            Shortcuts.emit(target)
                        }
                    }, onDismiss = { dismiss(scope, vm, setOf(n.id)) })
                }
            }
        }
    }
}

/** One note: level dot, title, body, source and age, and the dismiss cross. Unread notes are brighter. */
@Composable
fun NoteRow(n: Note, onClick: () -> Unit, onDismiss: () -> Unit) {
    val ink = if (n.read) 0.45f else 0.9f
    val at = if (n.at_ms > 0) n.at_ms else n.created_ms
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).testTag("note-${n.id}")) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 10.dp, bottom = 10.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.padding(top = 4.dp).size(6.dp).background(NoteRules.colour(n.level).copy(alpha = if (n.read) 0.3f else 1f), CircleShape))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(n.title.ifBlank { n.source }, color = Seq1.display(ink), style = mono(12, if (n.read) FontWeight.Normal else FontWeight.Bold), maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (n.body.isNotBlank()) Text(n.body, color = Seq1.display(ink * 0.75f), style = mono(11), maxLines = 4, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(2.dp))
                val ago = if (at > 0) SessionRules.timeAgo(Instant.ofEpochMilli(at).toString(), System.currentTimeMillis()) else ""
                Text(listOf(n.source.uppercase(), ago).filter { it.isNotBlank() }.joinToString(" · "), color = Seq1.display(0.3f), style = mono(9, tracking = Track.wide))
            }
            Icon(Ic.x, "Dismiss", Modifier.size(32.dp).clickable(onClick = onDismiss).padding(8.dp).testTag("note-dismiss-${n.id}"), tint = Seq1.display(0.35f))
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Seq1.display(0.06f)))
    }
}

// A failed write is put right by fetching the list again.
fun markRead(scope: CoroutineScope, vm: SessionsViewModel, ids: Set<String>, all: Boolean = false) {
    scope.launch { runCatching { NotesStore.markRead(vm.api, ids, all) }.onFailure { NotesStore.refresh(vm.api) } }
}

fun dismiss(scope: CoroutineScope, vm: SessionsViewModel, ids: Set<String>) {
    scope.launch { runCatching { NotesStore.dismiss(vm.api, ids) }.onFailure { NotesStore.refresh(vm.api) } }
}
