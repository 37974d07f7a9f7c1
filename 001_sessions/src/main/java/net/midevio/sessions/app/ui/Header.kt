/*
 * Draws the app's top bar, the session filter row it toggles, and the ⋯ menu overlay with its
 * keyboard handling. Header keeps no state of its own: each button calls the callback it was
 * given, and the gate and notification counts tint and badge their icons, while the menu button
 * opens the shared HeaderMenu state instead. HeaderMenuOverlay reads HeaderMenu's open, selected
 * and systemOpen flows and builds one entry per setting followed by an optional update entry, so
 * entry i matches the i-th drawn row. Key events on the focused menu panel go to headerMenuKey,
 * which moves HeaderMenu.selected or runs an entry. SessionFilter writes each change back through
 * vm.setPrefs.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import net.midevio.kit.ui.Lamp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.pulseAlpha
import net.midevio.kit.ui.r4
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.AppSetting
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.UpdateState

/**
 * The root header: the product line with the live lamp, then one button per surface (filter,
 * recordings, account, queues, gates with its open count, notifications with the unread count,
 * recover, people) and the ⋯ menu.
 */
@Composable
fun Header(
    onFilter: () -> Unit,
    onRecordings: () -> Unit,
    onAccount: () -> Unit,
    wide: Boolean,
    online: Boolean,
    onQueues: () -> Unit,
    gates: Int,
    onGates: () -> Unit,
    unread: Int,
    onNotes: () -> Unit,
    onRecover: () -> Unit,
    onPrincipals: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().background(Seq1.stone900).testTag("header")) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(start = 14.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("SESSIONS", color = Seq1.display(0.8f), style = mono(12, FontWeight.Bold, Track.widest))
            Spacer(Modifier.width(10.dp))
            // The lamp follows the state stream: teal while frames arrive, amber once they stop.
            if (online) Lamp(Seq1.teal, filled = true, label = "online")
            else Lamp(Seq1.amber400, pulseAlpha(), label = "offline", spike = true)
            // The OFFLINE word appears only on wide windows; narrow windows show just the amber
            // pulsing lamp.
            if (!online && wide) {
                Spacer(Modifier.width(8.dp))
                Text("OFFLINE", color = Seq1.amber400, style = mono(9, tracking = Track.widest))
            }
            // The weighted spacer takes all free width, pushing every button to the end of the
            // row.
            Spacer(Modifier.weight(1f))
            HeaderButton(Ic.filter, "Filter sessions", "header-filter", onClick = onFilter)
            HeaderButton(Ic.mic, "Recordings", "header-recordings", onClick = onRecordings)
            HeaderButton(Ic.brain, "Account manager", "header-account", onClick = onAccount)
            HeaderButton(Ic.queues, "Queues", "header-queues", onClick = onQueues)
            // Gates and notifications pass count and colour positionally; the icon takes that
            // colour only while its count is above 0.
            HeaderButton(Ic.gates, "Gates", "header-gates", gates, Seq1.amber400, onGates)
            HeaderButton(Ic.bell, "Notifications", "header-notes", unread, Seq1.teal, onNotes)
            HeaderButton(Ic.recover, "Recover", "header-recover", onClick = onRecover)
            HeaderButton(Ic.people, "People", "header-people", onClick = onPrincipals)
            // This button does not use a caller's callback; it sets the shared HeaderMenu state
            // that HeaderMenuOverlay collects.
            HeaderButton(Ic.more, "Menu", "header-menu", onClick = { HeaderMenu.show() })
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Seq1.display(0.08f)))
    }
}

/** One header icon, with a small count in [badgeColour] when [count] is above 0. */
@Composable
private fun HeaderButton(
    icon: ImageVector,
    description: String,
    tag: String,
    count: Int = 0,
    badgeColour: Color = Seq1.teal,
    onClick: () -> Unit,
) {
    // Each button is a 40 dp tap box with an 18 dp icon centred in it.
    Box(Modifier.size(40.dp).clickable(onClick = onClick).testTag(tag), contentAlignment = Alignment.Center) {
        Icon(icon, description, Modifier.size(18.dp), tint = if (count > 0) badgeColour else Seq1.display(0.5f))
        if (count > 0) {
            // Counts above 99 collapse to "99+", so 150 shows "99+" and 7 shows "7"; a count of 0
            // or less draws no badge and keeps the grey tint.
            Text(
                if (count > 99) "99+" else "$count",
                Modifier.align(Alignment.TopEnd).padding(top = 4.dp, end = 2.dp),
                color = badgeColour, style = mono(8, FontWeight.Bold),
            )
        }
    }
}

/** The list filter the header's filter button shows: which session kinds are listed, and the order. */
@Composable
fun SessionFilter(vm: SessionsViewModel) {
    // Each chip copies the whole prefs value with one field changed, so setPrefs always receives a
    // complete prefs object.
    val p by vm.prefs.collectAsStateWithLifecycle()
    Row(
        Modifier.fillMaxWidth().background(Seq1.stone900).padding(horizontal = 14.dp, vertical = 6.dp).testTag("session-filter"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FilterChip("HEAL", p.showHealSessions) { vm.setPrefs(p.copy(showHealSessions = it)) }
        FilterChip("DESKS", p.showPasnSessions) { vm.setPrefs(p.copy(showPasnSessions = it)) }
        FilterChip("INBOX", p.showInboxSessions) { vm.setPrefs(p.copy(showInboxSessions = it)) }
        FilterChip("PARKED", p.showParkedSessions) { vm.setPrefs(p.copy(showParkedSessions = it)) }
        Spacer(Modifier.weight(1f))
        // Only the exact string "recent" counts as recent; any other sortOrder reads as NUMERIC,
        // and a tap then stores "recent".
        val recent = p.sortOrder == "recent"
        // The sort chip is always drawn as on; tapping flips the order rather than turning
        // anything off.
        FilterChip(if (recent) "RECENT" else "NUMERIC", true) { vm.setPrefs(p.copy(sortOrder = if (recent) "numeric" else "recent")) }
    }
}

/**
 * The chip passes the inverse of its current state, and the caller decides what to store.
 */
@Composable
private fun FilterChip(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Text(
        label,
        Modifier.border(1.dp, if (on) Seq1.teal(0.5f) else Seq1.display(0.15f), r4)
            .background(if (on) Seq1.teal(0.08f) else Color.Transparent, r4)
            .clickable { onChange(!on) }.padding(horizontal = 8.dp, vertical = 4.dp),
        color = if (on) Seq1.teal else Seq1.display(0.4f), style = mono(9, tracking = Track.widest),
    )
}

/**
 * The ⋯ menu ([HeaderMenu]): the host's settings switches and the update line, whose tap checks
 * for an update (or restarts into a staged one). ↑/↓ pick a row, Enter runs it, U checks, Esc or a
 * tap outside closes it.
 */
@Composable
fun HeaderMenuOverlay(app: AppHost) {
    val open by HeaderMenu.open.collectAsState()
    // Returning early drops everything below from composition, so the remembered fresh flag and
    // focus requester, and both effects, start anew each time the menu opens.
    if (!open) return
    val at by HeaderMenu.selected.collectAsState()
    val system by HeaderMenu.systemOpen.collectAsState()
    // The settings list is read once per host; its rows follow each setting's own on flow.
    val settings = remember(app) { app.settings }
    val updates = app.updates
    // A host without an updater reads the fixed Idle flow, so update always has a value.
    val update by (updates?.state ?: NoUpdates).collectAsState()
    // A check's result reads for UpdateState.FRESH_MS, then the line falls back to the version.
    var fresh by remember(update) { mutableStateOf(true) }
    // Keyed on update, so a newer state cancels the pending delay and starts a fresh countdown.
    LaunchedEffect(update) { delay(UpdateState.FRESH_MS); fresh = false }

    // Setting entries have no letter, so only arrows, Enter or a tap reach them, and an
    // unavailable setting does nothing. The update entry answers U: at Ready it restarts,
    // otherwise it checks only when UpdateState.clickable allows.
    val entries = settings.map { s -> HeaderMenuEntry(null) { if (s.available) s.set(!s.on.value) } } +
        listOfNotNull(updates?.let { u -> HeaderMenuEntry(Key.U) { if (update is UpdateState.Ready) u.restart() else if (UpdateState.clickable(update)) u.checkNow() } })
    val focus = remember { FocusRequester() }
    // Focus is requested on opening so key events reach onKeyEvent without first clicking the
    // panel.
    LaunchedEffect(Unit) { headerMenuFocus(focus) }

    // Any tap on the dimmed backdrop outside the panel hides the menu.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).clickable { HeaderMenu.hide() }.testTag("header-menu-scrim"),
        contentAlignment = if (system) Alignment.Center else Alignment.TopEnd,
    ) {
        // With systemOpen the panel is centred; otherwise it sits at the top end, 48 dp down so it
        // clears the header row.
        Column(
            Modifier.padding(top = if (system) 0.dp else 48.dp, end = if (system) 0.dp else 8.dp).widthIn(max = 380.dp)
                .background(Seq1.stone900, r4).border(1.dp, Seq1.display(0.15f), r4)
                .pointerInput(Unit) { detectTapGestures {} } // taps inside do not close the menu
                .onKeyEvent { headerMenuKey(at, entries, it) }
                .focusRequester(focus).focusable()
                .padding(vertical = 6.dp).testTag("header-menu"),
        ) {
            // A tap on row i runs entries[i], the same action Enter runs when i is selected, and
            // row i is highlighted when it equals the selection.
            settings.forEachIndexed { i, s -> SettingRow(s, i == at) { entries[i].act() } }
            if (updates != null) {
                // The update row comes after every setting, so its index is settings.size, the
                // last entry.
                val i = settings.size
                val line = UpdateState.line(app.appVersion, update, fresh)
                MenuRow(i == at, { entries[i].act() }, "header-menu-update") {
                    Text("VERSION  $line", Modifier.weight(1f), color = Seq1.display(0.7f), style = mono(10))
                    Text(
                        if (update is UpdateState.Ready) "RESTART" else "CHECK",
                        color = if (UpdateState.clickable(update)) Seq1.teal else Seq1.display(0.3f),
                        style = mono(9, tracking = Track.widest),
                    )
                }
            }
        }
    }
}

@Composable
private fun SettingRow(s: AppSetting, selected: Boolean, onClick: () -> Unit) {
    // Collecting on keeps the ON/OFF label in step with the setting even when it changes
    // elsewhere.
    val on by s.on.collectAsState()
    MenuRow(selected, onClick, "header-menu-setting") {
        Column(Modifier.weight(1f)) {
            // An unavailable setting dims its label, and its ON/OFF text is greyed whatever its
            // value.
            Text(s.label, color = Seq1.display(if (s.available) 0.85f else 0.35f), style = mono(11))
            Text(s.description, color = Seq1.display(0.4f), style = mono(9))
        }
        Spacer(Modifier.width(10.dp))
        Text(
            if (on) "ON" else "OFF",
            color = if (!s.available) Seq1.display(0.25f) else if (on) Seq1.teal else Seq1.display(0.45f),
            style = mono(9, FontWeight.Bold, Track.widest),
        )
    }
}

@Composable
private fun MenuRow(selected: Boolean, onClick: () -> Unit, tag: String, content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit) {
    // A selected row gets a faint teal background; the whole row is the tap target.
    Row(
        Modifier.fillMaxWidth().background(if (selected) Seq1.teal(0.08f) else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp).testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** The update line of a host without an updater. */
private val NoUpdates: StateFlow<UpdateState> = MutableStateFlow(UpdateState.Idle)

/** The header menu's keys: ↑/↓ move the pick, Enter or Space runs it, Esc closes, a row's letter runs that row. */
internal fun headerMenuKey(at: Int, entries: List<HeaderMenuEntry>, e: KeyEvent): Boolean {
    // Only key-down events are handled; a key-up returns false and is left to other handlers.
    if (e.type != KeyEventType.KeyDown) return false
    when (e.key) {
        Key.Escape -> HeaderMenu.hide()
        // Down stops at the last entry: with 3 entries and at 2 it stays 2, and with no entries
        // lastIndex is -1, which is raised to 0.
        Key.DirectionDown -> HeaderMenu.selected.value = (at + 1).coerceAtMost(entries.lastIndex.coerceAtLeast(0))
        // Up stops at the first row.
        Key.DirectionUp -> HeaderMenu.selected.value = (at - 1).coerceAtLeast(0)
        // getOrNull skips a selection that is out of range, such as one left over after the entry
        // list shrank.
        Key.Enter, Key.NumPadEnter, Key.Spacebar -> entries.getOrNull(at)?.act?.invoke()
        else -> entries.firstOrNull { it.letter == e.key }?.act?.invoke() ?: return false
    }
    // Escape, arrows and Enter report the event handled even when nothing ran; an unmatched letter
    // has already returned false above.
    return true
}
