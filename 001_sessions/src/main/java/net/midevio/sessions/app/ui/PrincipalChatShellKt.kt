package net.midevio.sessions.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.PrincipalApi
import net.midevio.sessions.core.PrincipalChat

// Sends the failure off the main thread; skipped while viewing, and any error while reporting is swallowed.
private suspend fun report(viewing: Boolean, api: PrincipalApi, app: AppHost, where: String, e: Throwable) {
                if (viewing) return
                runCatching { withContext(Dispatchers.IO) { reportFailure(api, app, where, e) } }
            }

// Shows the plain message for the failure and reports it when it is worth reporting.
private fun fail(scope: CoroutineScope, problem: MutableState<String?>, viewing: Boolean, api: PrincipalApi, app: AppHost, where: String, e: Throwable) {
                val (msg, worthReporting) = plainProblem(e)
                problem.value = msg
                // Launched rather than awaited, so the message above is shown at once and fail
                // never blocks on reporting.
                if (worthReporting) scope.launch { report(viewing, api, app, where, e) }
            }

// --- individual chat item ------------------------------------------------------------------

private fun LazyListScope.chatItems(
    chats: List<PrincipalChat>,
    open: MutableState<String?>,
    canWrite: Boolean,
    confirmClose: MutableState<String?>,
) {
    // Keys must be unique within the list, so two chats with the same name make Compose throw; the
    // key also keeps each row's state attached to its chat when the list reorders.
    items(chats, key = { it.name }) { chat ->
        ChatItem(chat, open, canWrite, confirmClose)
    }
}
