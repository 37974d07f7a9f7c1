package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.AppHost

/**
 * The View-as handoff: open this person's view; on failure, say plainly why
 * in the status line. Either way the sheet is no longer busy afterwards.
 */
suspend fun openPersonView(
    app: AppHost,
    person: Person,
    line: MutableState<String>,
    lineColour: MutableState<Color>,
    busy: MutableState<Boolean>,
) {
    runCatching { ViewAs.open(app, person.npub) }
        .onSuccess { line.value = "" }
        .onFailure {
            // A null exception message still yields a readable status line.
            line.value = "Could not open the view: ${it.message ?: "no answer"}"
            lineColour.value = Seq1.Amber300
        }
    // Runs after success and failure alike, since runCatching keeps any exception from skipping
    // it.
    busy.value = false
}
