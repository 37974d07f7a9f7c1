/*
 * Runs a non-forced space removal for the person and reports the result on a status line: teal
 * with the returned text on success, amber with the error message on failure.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.serialization.json.JsonObject
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.core.SessionsApi

internal suspend fun personSheetRemoveSpace(
    space: MutableState<JsonObject?>,
    api: SessionsApi,
    person: Person,
    line: MutableState<String>,
    lineColour: MutableState<Color>,
    busy: MutableState<Boolean>,
) {
    runCatching { removeSpace(space, api, person, force = false) }
        .onSuccess {
            line.value = it
            lineColour.value = Seq1.Teal
        }
        .onFailure {
            line.value = "Not removed: ${it.message}"
            lineColour.value = Seq1.Amber300
        }
    // Cleared after either outcome, so the sheet leaves its busy state whether removal worked or
    // not.
    busy.value = false
}
