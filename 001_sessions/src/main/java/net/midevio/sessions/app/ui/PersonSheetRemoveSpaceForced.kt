/*
 * Runs a forced space removal and puts its returned text on the status line.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import net.midevio.sessions.core.SessionsApi

internal suspend fun personSheetRemoveSpaceForced(
    space: MutableState<JsonObject?>,
    api: SessionsApi,
    person: Person,
    line: MutableState<String>,
) {
    // Any Throwable becomes a note that access ended but the space remains; colour and busy state
    // are not changed here.
    val msg = try {
        removeSpace(space, api, person, force = true)
    } catch (e: Throwable) {
        "Access ended; chat space not removed yet: ${e.message}"
    }
    line.value = msg
}
