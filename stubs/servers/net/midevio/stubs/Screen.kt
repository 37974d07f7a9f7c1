// Stand-in for a work session's terminal pane, written from the program's calls: core/TerminalSession.kt sends
// {"type":"raw","data":text} and {"type":"keys","data":name} frames (tmux key names: Enter, Tab, Escape, Up,
// BSpace, C-c, or one literal character) and POST /api/sessions/{send,keys}, and shows the pane it gets back.
package net.midevio.stubs

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A pane that shows what is typed into it: text as it comes, Enter as a new line and a fresh
 * [prompt], BSpace as a deleted character, C-c as `^C`, other named keys as `[Name]`. Nothing is run.
 * [version] moves on every change. Only the last [keepLines] lines are kept.
 */
class Screen(private val prompt: String, private val keepLines: Int = 200) {
    private val sb = StringBuilder(prompt)
    private val _version = MutableStateFlow(0L)
    val version: StateFlow<Long> = _version

    val text: String get() = synchronized(sb) { sb.toString() }

    fun type(s: String) = change { sb.append(s) }

    fun key(name: String) = change {
        when (name) {
            "Enter", "C-m" -> sb.append('\n').append(prompt)
            "Tab" -> sb.append('\t')
            "Space" -> sb.append(' ')
            "BSpace", "Backspace" -> if (!sb.endsWith(prompt) && sb.isNotEmpty() && sb.last() != '\n') sb.setLength(sb.length - 1)
            "C-c" -> sb.append("^C\n").append(prompt)
            else -> if (name.length == 1) sb.append(name) else sb.append('[').append(name).append(']')
        }
    }

    private fun change(block: () -> Unit) {
        synchronized(sb) {
            block()
            val lines = sb.count { it == '\n' }
            if (lines > keepLines) {
                var cut = 0
                repeat(lines - keepLines) { cut = sb.indexOf("\n", cut) + 1 }
                sb.delete(0, cut)
            }
        }
        _version.value += 1
    }
}
