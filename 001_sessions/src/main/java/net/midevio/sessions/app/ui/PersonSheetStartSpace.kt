/*
 * Asks the API, on the IO dispatcher, to create the person's environment and shows a teal starting
 * notice or an amber problem message.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.core.SessionsApi

internal suspend fun personSheetStartSpace(
    space: MutableState<JsonObject?>,
    api: SessionsApi,
    person: Person,
    line: MutableState<String>,
    lineColour: MutableState<Color>,
    busy: MutableState<Boolean>,
) {
    runCatching { withContext(Dispatchers.IO) { personSheetEnvCreate(api, person) } }
        .onSuccess {
            line.value = "Starting: ready in about a minute."
            lineColour.value = Seq1.Teal
        }
        .onFailure {
            // The failure text comes from spaceProblem rather than the raw exception message.
            line.value = spaceProblem(it)
            lineColour.value = Seq1.Amber300
        }
    // Runs after either outcome, so the space state is reloaded even when creation failed; busy is
    // cleared only once this load returns.
    loadSpace(person, api, space)
    busy.value = false
}
