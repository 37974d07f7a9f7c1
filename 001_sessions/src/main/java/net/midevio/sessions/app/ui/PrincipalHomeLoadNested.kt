/*
 * A suspending wrapper that passes all eight arguments, unchanged and in the same order, to
 * loadPrincipalHome and adds nothing else.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import net.midevio.sessions.app.AppHost

internal suspend fun loadPrincipalHomeNested(
    viewing: Boolean,
    app: AppHost,
    loading: MutableState<Boolean>,
    me: MutableState<JsonObject?>,
    note: MutableState<String>,
    view: MutableState<JsonObject?>,
    looks: MutableState<List<JsonObject>>,
    agreement: MutableState<JsonObject?>
) {
    loadPrincipalHome(viewing, app, loading, me, note, view, looks, agreement)
}
