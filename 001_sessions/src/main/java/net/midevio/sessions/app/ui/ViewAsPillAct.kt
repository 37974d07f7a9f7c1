/*
 * Runs ViewAs.act with the typed reason, then updates the caller's Compose state from its result.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.app.AppHost

internal suspend fun viewAsPillAct(app: AppHost, reason: MutableState<String>, busy: MutableState<Boolean>, confirmAct: MutableState<Boolean>, sheet: MutableState<Boolean>, problem: MutableState<String>) {
    val p = ViewAs.act(app, reason.value)
    busy.value = false
    // Null closes the confirmation and sheet and clears the reason; otherwise the text becomes the
    // problem.
    if (p == null) {
        confirmAct.value = false
        sheet.value = false
        reason.value = ""
    } else {
        problem.value = p
    }
}
