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
    // Unforced removal; on success the returned text becomes the status line. Failures are shown,
    // not thrown, so busy clears on either outcome.
    runCatching { removeSpace(space, api, person, force = false) }
        .onSuccess {
            setLine(line, it)
            setLineColour(lineColour, Seq1.Teal)
        }
        .onFailure {
            setLine(line, "Not removed: ${it.message}")
            setLineColour(lineColour, Seq1.Amber300)
        }
    setBusy(busy, false)
}
