// Stand-in for the kit's E2eFlow (net.midevio.kit.desktop), written from its caller: desktop/E2eDriver.kt
// (`E2eFlow(scope, state, dir, log, crash, capture, step, key).run(file)`, with the app's own steps
// "zoom in|out|…" and "shortcut <action>" and key names UP, DOWN, VOLUME_UP, VOLUME_DOWN, BACK).
//
// Flow file format: one step per line, words split on blanks; blank lines and lines starting with '#'
// are skipped. Each line goes first to the app's `step(words)`: true = done, false = the step failed,
// null = not the app's step; then to the steps below. A failed, malformed or unknown step is reported
// through `crash` (which fails the run) and the flow goes on with the next line.
//
//   wait <ms>                  pause
//   shot <name>                capture the window as <name> (also: capture <name>)
//   key <NAME> [times]         hand a key name to the app's `key(NAME)`, [times] times (default 1);
//                              false from it = unknown key, a failure
//   size <w> <h>               window size in dp (the window is made floating first)
//   move <x> <y>               window position on screen, in dp
//   placement floating|maximized|fullscreen
//   click <x> <y>              left click at pixel x,y inside the window (java.awt.Robot)
//   log <text…>                write <text> to the run's log
//
// Example:
//   # open the list, go down twice and take a shot
//   wait 2000
//   key DOWN 2
//   wait 800
//   shot list-second
//   zoom in
//   shot list-zoomed
package net.midevio.kit.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.awt.Robot
import java.awt.event.InputEvent
import java.io.File
import kotlinx.coroutines.delay

/** Runs a flow file (format above) against the app's window. [dir] is the run's output folder. */
class E2eFlow(
    private val scope: FrameWindowScope,
    private val state: WindowState,
    private val dir: File,
    private val log: (String) -> Unit,
    private val crash: (String) -> Unit,
    private val capture: suspend (String) -> Unit,
    private val step: suspend (List<String>) -> Boolean?,
    private val key: (String) -> Boolean,
) {
    /** Runs every line of [file] in order; a copy of the flow is kept in [dir] as `flow.txt`. */
    suspend fun run(file: File) {
        val lines = file.readLines()
        runCatching { File(dir, "flow.txt").writeText(lines.joinToString("\n", postfix = "\n")) }
        for ((i, raw) in lines.withIndex()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val words = line.split(Regex("\\s+"))
            log("flow ${i + 1}: $line")
            val done = try {
                step(words) ?: builtIn(words)
            } catch (e: IllegalStateException) {
                crash("line ${i + 1}: ${e.message}: $line")
                continue
            }
            when (done) {
                true -> {}
                false -> crash("line ${i + 1} failed: $line")
                null -> crash("line ${i + 1}: unknown step: $line")
            }
        }
        log("flow done: ${file.name}")
    }

    /** The steps listed in the file comment; null for any other word. */
    private suspend fun builtIn(w: List<String>): Boolean? {
        fun num(i: Int): Int = w.getOrNull(i)?.toIntOrNull() ?: error("step '${w[0]}' needs a number as word ${i + 1}")
        when (w[0]) {
            "wait" -> delay(num(1).toLong())
            "shot", "capture" -> capture(w.getOrNull(1) ?: error("step '${w[0]}' needs a name"))
            "key" -> {
                val name = w.getOrNull(1) ?: return false
                repeat(w.getOrNull(2)?.toIntOrNull() ?: 1) { if (!key(name)) return false }
            }
            "size" -> {
                state.placement = WindowPlacement.Floating
                state.size = DpSize(num(1).dp, num(2).dp)
            }
            "move" -> state.position = WindowPosition(num(1).dp, num(2).dp)
            "placement" -> state.placement = when (w.getOrNull(1)?.lowercase()) {
                "floating" -> WindowPlacement.Floating
                "maximized" -> WindowPlacement.Maximized
                "fullscreen" -> WindowPlacement.Fullscreen
                else -> return false
            }
            "click" -> {
                val at = scope.window.locationOnScreen
                Robot().apply {
                    mouseMove(at.x + num(1), at.y + num(2))
                    mousePress(InputEvent.BUTTON1_DOWN_MASK)
                    mouseRelease(InputEvent.BUTTON1_DOWN_MASK)
                }
            }
            "log" -> log(w.drop(1).joinToString(" "))
            else -> return null
        }
        return true
    }
}
