// Stand-in for a work session's terminal pane, written from the program's calls: core/TerminalSession.kt sends
// {"type":"raw","data":text} and {"type":"keys","data":name} frames (tmux key names: Enter, Tab, Escape, Up,
// BSpace, C-c, or one literal character) and POST /api/sessions/{send,keys}, and shows the pane it gets back.
package net.midevio.stubs

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * A pane that shows what is typed into it: text as it comes, Enter as a new line (with [answer]'s
 * line for the command entered, if it gives one) and a fresh [prompt], BSpace as a deleted character,
 * C-c as `^C`, other named keys as `[Name]`. Nothing is run. [version] moves on every change. Only the
 * last [keepLines] lines are kept.
 */
class Screen(private val prompt: String, private val keepLines: Int = 200, private val answer: (String) -> String? = { null }) {
    private val sb = StringBuilder(prompt)
    private val _version = MutableStateFlow(0L)
    val version: StateFlow<Long> = _version

    val text: String get() = synchronized(sb) { sb.toString() }

    fun type(s: String) = change { sb.append(s) }

    fun key(name: String) = change {
        when (name) {
            "Enter", "C-m" -> {
                answer(sb.substring(sb.lastIndexOf("\n") + 1).removePrefix(prompt))?.let { sb.append('\n').append(it) }
                sb.append('\n').append(prompt)
            }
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

/**
 * Serves [screen] on this terminal socket as TerminalSession reads it: an "init" pane frame
 * ({"type": init|snapshot, "data": base64}), then a "snapshot" on every change, each passed through
 * [wrap]; each input frame ({"type": raw|keys, "data": …}) is passed through [unwrap] (null = dropped)
 * and applied to [screen]. Returns when the socket closes.
 */
suspend fun DefaultWebSocketServerSession.servePane(
    screen: Screen,
    wrap: (String) -> String = { it },
    unwrap: (String) -> String? = { it },
) {
    val sender = launch {
        var type = "init"
        while (true) {
            val seen = screen.version.value
            val frame = buildJsonObject {
                put("type", type); put("data", Base64.getEncoder().encodeToString(screen.text.toByteArray()))
            }.toString()
            outgoing.send(Frame.Text(wrap(frame)))
            type = "snapshot"
            screen.version.first { it != seen }
        }
    }
    try {
        for (f in incoming) {
            if (f !is Frame.Text) continue
            val input = unwrap(f.readText())?.let { runCatching { out.parseToJsonElement(it).jsonObject }.getOrNull() } ?: continue
            when (input.str("type")) {
                "raw" -> screen.type(input.str("data") ?: "")
                "keys" -> screen.key(input.str("data") ?: "")
            }
        }
    } finally {
        sender.cancel()
    }
}
