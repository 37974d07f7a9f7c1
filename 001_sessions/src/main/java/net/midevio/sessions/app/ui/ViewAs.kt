package net.midevio.sessions.app.ui

import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.PrincipalApi
import net.midevio.sessions.core.SessionsApi

/**
 * View-as: drill in on another principal.
 *
 * A view is read-only until `act` opens a short act window with a reason.
 *
 * Held in the running process only (never persisted).
 *
 * Colour is significance, not brand: the acting colour = an act window is open,
 * the support colour = a support view, the preview colour = any other view.
 */
object ViewAs {

    val SUPPORT: Color = Color(0xFFA78BFA)
    val PREVIEW: Color = Color(0xFFFBBF24)
    val ACTING: Color = Color(0xFFF87171)

    /** The one open view (or null = driving as your real self). `actUntil` 0 = passive. */
    class Active(
        val viewId: String,
        val token: String,
        val mode: String,
        val label: String,
        val initials: String,
        val expiresAt: Long,
        val actUntil: Long = 0,
    ) {
        // The comparison is strict, so the window is already closed when `now` equals `actUntil`.
        fun acting(now: Long) = actUntil > now
        // An open act window overrides the mode colour, so a support view shows the acting colour
        // while acting.
        fun colour(now: Long): Color = if (acting(now)) ACTING else if (mode == "support") SUPPORT else PREVIEW
        fun withAct(until: Long) = Active(viewId, token, mode, label, initials, expiresAt, until)
    }

    val state = MutableStateFlow<Active?>(null)

    /**
     * Bumped when the open view is closed, so every content screen keyed on it
     * re-fetches. A screen reads `epoch.collectAsState()`.
     */
    val epoch = MutableStateFlow(0)

    /** Scoped to the viewed principal — its calls fail when no view is open. */
    fun api(app: AppHost): PrincipalApi =
        PrincipalApi(app.apiBase, app.http) { state.value?.token ?: error("No view is open") }

    /** The owner client, scoped to the CALLER's token (not the view's) — start/act/end live
     *  on the owner surface. */
    private fun owner(app: AppHost): SessionsApi =
        SessionsApi(app.apiBase, app.http) { app.token().token }

    /** Open drill-in on a principal. */
    suspend fun open(app: AppHost, npub: String) {
        val r = withContext(Dispatchers.IO) { owner(app).viewAsStart(npub) }
        state.value = Active(
            viewId = r.s("view_id"),
            token = r.s("token"),
            mode = r.s("mode").ifBlank { "preview" },
            label = r.s("label"),
            initials = r.s("initials").ifBlank { "?" },
            expiresAt = r.longOf("expires_at"),
        )
    }

    /** Upgrade to an act window. Returns null on success, otherwise a message saying
     *  why the window could not be opened. */
    suspend fun act(app: AppHost, reason: String): String? {
        val s = state.value ?: return "No view is open."
        // On success the current state is read again rather than reusing `s`, so a view closed
        // while the request ran stays closed.
        return runCatching {
            withContext(Dispatchers.IO) { owner(app).viewAsAct(s.viewId, reason.trim()) }
        }.fold(
            onSuccess = { r ->
                state.value?.takeIf { it.viewId == s.viewId }?.let { state.value = it.withAct(r.longOf("act_until")) }
                null
            },
            onFailure = { actProblem(it) },
        )
    }

    /**
     * Step back to your own dashboard.
     *
     * Clear local state first so the UI snaps back instantly, then end the view on the
     * server, retrying once after a second if the first attempt fails.
     */
    suspend fun back(app: AppHost) {
        val s = state.value ?: return
        // Local state is cleared before the server is told, so the UI returns to the caller's own
        // dashboard even if both end calls fail.
        state.value = null
        epoch.value += 1                         // re-root every principal-scoped screen
        withContext(Dispatchers.IO) {
            val api = owner(app)
            // A failed end call is retried once after one second. A second failure is dropped,
            // because the view is already gone locally.
            if (runCatching { api.viewAsEnd(s.viewId) }.isFailure) {
                delay(1_000)
                runCatching { api.viewAsEnd(s.viewId) }
            }
        }
    }

    /**
     * A missing or JSON-null key gives "", so the `ifBlank` defaults in `open` apply.
     */
    private fun JsonObject.s(k: String) = this[k]?.jsonPrimitive?.contentOrNull ?: ""
    /**
     * A missing, null or non-numeric value gives 0. For `act_until` that means the view stays
     * passive.
     */
    private fun JsonObject.longOf(k: String): Long = this[k]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0
}
