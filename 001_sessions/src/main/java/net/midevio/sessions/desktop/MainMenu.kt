/*
 * Builds the menu bar's single Sessions menu. Each item hands its click to shared handlers
 * (Shortcuts, DesktopBack, HeaderMenu, updater) instead of doing work itself. Some items are
 * wrapped in Once.run or HeldToggle.fire, each with its own string key.
 */
package net.midevio.sessions.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.MenuBarScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.midevio.sessions.app.Shortcuts
import net.midevio.sessions.app.ui.DesktopBack
import net.midevio.sessions.app.ui.HeaderMenu

/**
 * The menu bar. Held commands are listed here with their keys spelled out,
 * and clicking an entry runs the same action.
 */
@Composable
fun MenuBarScope.mainMenu() {
    Menu("Sessions") {
        Item(
            "Resume Session",
            shortcut = KeyShortcut(Key.J, meta = true),
            onClick = { Once.run("resume") { Shortcuts.fromAction("resume-session") } },
        )
        // New Session, Voice Launch and Record have no KeyShortcut, so they run only from a click;
        // the ⌃⌥L in the Voice Launch label is display text only.
        Item("New Session", onClick = { Shortcuts.fromAction("new-session") })
        Item("Voice Launch (hold ⌃⌥L)", onClick = { Shortcuts.fromAction("voice-launch") })
        Item("Record", onClick = { Shortcuts.fromAction("record-armed") })

        Separator()
        // Opens the header menu first, then runs checkNow in a GlobalScope coroutine so the click
        // returns at once; that coroutine is not tied to the composition.
        Item(
            "Check for Updates…",
            onClick = {
                HeaderMenu.show(true)
                GlobalScope.launch { SessionsMac.updater.checkNow() }
            },
        )
        Item(
            "Settings…",
            onClick = { HeaderMenu.show(true) },
        )
        Separator()
        // A click goes through HeldToggle under the key "dictate" and passes true to
        // Shortcuts.dictateKey.
        Item(
            "Dictate to Selected (hold ⌘D)",
            shortcut = KeyShortcut(Key.D, meta = true),
            onClick = { HeldToggle.fire("dictate") { Shortcuts.dictateKey(true) } },
        )
        Item(
            "Back",
            shortcut = KeyShortcut(Key.LeftBracket, meta = true),
            onClick = { Once.run("back") { DesktopBack.back() } },
        )
    }
}
