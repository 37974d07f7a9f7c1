package net.midevio.sessions.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.awt.Desktop

import javax.swing.SwingUtilities

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.r4
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.jobs.DurableJobs

/**
 * One rule for the whole application about leaving it, and a prompt for when a running job would be lost by it.
 *
 * [request] asks [jobs] which are still running and, if any are, raises a prompt instead of exiting.
 * [installQuitHandler] hangs the same question on the platform's own quit handler where the host provides one.
 */
object QuitGuard {
    /**
     * The current jobs. A function rather than a flow so the answer is computed fresh at the moment of quitting.
     */
    internal var jobs: () -> List<DurableJobs.Job> = { emptyList() }

    /**
     * Null means no prompt is showing.
     */
    private val _asking: MutableStateFlow<String?> = MutableStateFlow(null)
    val asking: StateFlow<String?> = _asking

    /**
     * The app host this session is running on, and with it the job journal to consult.
     */
    fun install(app: AppHost) {
        // The journal is read on every call, so each check sees the jobs as they are then, not as
        // they were at install.
        jobs = { DurableJobs.of(app).jobs.value }
    }

    /**
     * Why quitting now would lose work, or null when nothing is running.
     */
    fun reason(): String? {
        // Finished jobs still in the journal never block quitting.
        val running = jobs().filter { it.running }
        if (running.isEmpty()) return null
        // A stick write outranks every other running job wherever it sits in the list; otherwise
        // only the first running job is named, so with three jobs running the message mentions one
        // title.
        return if (running.any { it.kind == "stick-write" }) {
            "The restore stick is still being written. Quitting now stops it half-way, and the stick will need writing again."
        } else {
            running.first().title + " has not finished. Quitting now stops it, and it will need starting again."
        }
    }

    /**
     * Quit if nothing is running, and ask first if something is.
     */
    fun request(exit: () -> Unit) {
        val why = reason()
        // exit is never called while something runs; only the prompt's quit choice goes on to
        // quit.
        if (why == null) exit() else _asking.value = why
    }

    fun dismiss() {
        _asking.value = null
    }

    /**
     * Quit paths that never pass our window, such as the application menu item, Cmd+Q and the dock. Where the host
     * exposes a quit handler, those are cancelled while something is running and routed through [request] instead.
     */
    fun installQuitHandler(exit: () -> Unit) {
        if (!Desktop.isDesktopSupported()) return
        val d = Desktop.getDesktop()
        // Any exception from querying or installing the handler is swallowed, and no quit handler
        // is set.
        runCatching {
            if (d.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
                d.setQuitHandler { _, response ->
                    if (reason() == null) {
                        response.performQuit()
                    } else {
                        response.cancelQuit()
                        // Raise the prompt from the event dispatch thread rather than the platform's callback.
                        SwingUtilities.invokeLater { request(exit) }
                    }
                }
            }
        }
    }

    /**
     * The prompt, drawn on top of everything. Renders nothing until something is asking.
     */
    @Composable
    fun Prompt(onQuit: () -> Unit) {
        val why by asking.collectAsStateWithLifecycle()
        val text = why ?: return
        Box(
            Modifier
                .fillMaxSize()
                .background(Seq1.stone950.copy(alpha = 0.7f))
                .clickable(onClick = ::dismiss),
            contentAlignment = Alignment.Center
        ) {
            Column(
                Modifier
                    .widthIn(max = 420.dp)
                    .background(Seq1.stone900, r4)
                    .border(1.dp, Seq1.teal(0.4f), r4)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { }
                    .padding(20.dp)
                    .testTag("quit-guard"),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text("QUIT SEQ1 SESSIONS?", color = Seq1.display(0.5f), style = mono(10, tracking = Track.x25))
                Text(text, color = Seq1.display, style = mono(12))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Choice("KEEP RUNNING", Seq1.teal, "quit-guard-keep") { dismiss() }
                    Choice("QUIT ANYWAY", Seq1.red400, "quit-guard-quit") {
                        // The prompt is cleared before quitting, so it does not stay up if onQuit
                        // returns without ending the process.
                        dismiss()
                        onQuit()
                    }
                }
            }
        }
    }

    @Composable
    private fun Choice(label: String, colour: Color, tag: String, onClick: () -> Unit) {
        Text(
            label,
            color = colour,
            style = mono(10, tracking = Track.wide),
            modifier = Modifier
                .border(1.dp, colour.copy(alpha = 0.4f), r4)
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .testTag(tag)
        )
    }
}
