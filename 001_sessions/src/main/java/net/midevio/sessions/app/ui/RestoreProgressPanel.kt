package net.midevio.sessions.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.RestoreProgress
import net.midevio.sessions.core.RestoreProgressText

/** How often the panel re-reads the relay while it is on screen. */
const val RESTORE_PROGRESS_POLL_MS = 30_000L

/**
 * Shows the progress note that a rebuild from the restore stick leaves on the rescue relay.
 * The relay is reachable with the server gone, so this works during an outage.
 *
 * The panel re-reads the relay on its own cadence while it is on screen; CHECK / REFRESH reads
 * it on demand, signing in to the relay first when needed.
 */
@Composable
fun RestoreProgressPanel(
    relay: RescueRelay,
    now: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    val scope = rememberCoroutineScope()

    var progress by remember { mutableStateOf<RestoreProgress?>(null) }
    // Separates "never read" from a read that returned no progress, since a null progress alone
    // cannot tell the two apart.
    var looked by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    // Disables the button while a tap's sign-in and read run, so taps cannot start overlapping
    // attempts.
    var busy by remember { mutableStateOf(false) }

    // Time of the last poll; updating it recomposes the panel so the note's age stays current
    // while the page is left open.
    var tick by remember { mutableStateOf(0L) }

    suspend fun read() {
        // On failure, progress and looked keep their last values, so a failed read leaves the last
        // good note on screen.
        runCatching { withContext(Dispatchers.IO) { relay.restoreStatus() } }
            .onSuccess {
                progress = it
                looked = true
                problem = null
            }
            .onFailure { e ->
                problem = e.message?.takeIf { it.isNotBlank() }?.let { "Could not read the rebuild progress: ${it.take(160)}" }
                    ?: "Could not reach the rescue relay."
            }
    }

    // Re-read while the panel is on screen, once right away and then on the cadence above. A read
    // that cannot reach the relay keeps the last good note, and the next tick simply tries again.
    LaunchedEffect(Unit) {
        // Runs until the panel leaves composition, which cancels this coroutine at its delay.
        while (true) {
            // Polling never signs in; only the button does. Signed out, just tick advances, so the
            // shown note's age still grows.
            if (relay.signedIn) read()
            tick = now()
            delay(RESTORE_PROGRESS_POLL_MS)
        }
    }

    RecoverCard(
        title = "REBUILD PROGRESS",
        tag = "restore-progress-card",
    ) {
        // Nothing to describe until the relay has been read once.
        val summary = if (looked) RestoreProgressText.describe(progress, tick.coerceAtLeast(now())) else null
        RecoverActionRow(
            text = {
                Text(
                    text = summary?.headline
                        ?: "A rebuild from the restore stick reports each step here, even with the server gone.",
                    style = mono(11),
                    color = if (summary?.problem == true) Seq1.amber300 else Seq1.display(0.7f),
                    modifier = Modifier.testTag("restore-progress-headline"),
                )
            },
            button = {
                RecoverButton(
                    label = if (looked) "REFRESH" else "CHECK",
                    tag = "restore-progress-check",
                    enabled = !busy,
                    onClick = {
                        busy = true
                        scope.launch {
                            try {
                                if (!relay.signedIn) {
                                    // Sign in first when the relay needs it.
                                    runCatching { withContext(Dispatchers.IO) { relay.signIn() } }
                                        .onSuccess { if (it != RescueRelay.Signed.In) problem = "Sign-in was not completed." }
                                        .onFailure { problem = "Sign-in was not completed." }
                                }
                                // Checks signedIn again because sign-in may have failed. The read
                                // then is skipped and the sign-in message stays.
                                if (relay.signedIn) read()
                            } finally {
                                // Re-enables the button even if sign-in or the read throws or the
                                // coroutine is cancelled.
                                busy = false
                            }
                        }
                    },
                )
            },
        )
        // A problem outranks the note's own detail, and only a successful read clears it.
        val detail = problem ?: summary?.detail
        if (detail != null) {
            StatusSlot(
                detail,
                "restore-progress-detail",
                if (problem != null || summary?.problem == true) Seq1.amber300 else Seq1.display(0.5f),
            )
        }
    }
}
