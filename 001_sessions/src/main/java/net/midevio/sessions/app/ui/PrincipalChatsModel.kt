package net.midevio.sessions.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.kit.core.ApiException
import net.midevio.sessions.core.PrincipalApi
import net.midevio.sessions.core.PrincipalChat
import net.midevio.sessions.core.chatList
import net.midevio.sessions.core.closeChat

/** The principal-surface chat list. The list is a live view over the shared `chatList`
 *  primitive; closed chats are suppressed immediately via [hidden] and the server close
 *  retries in the background, surfacing any failure through [report] without blocking the UI. */
class PrincipalChatsModel(
    private val api: PrincipalApi,
    private val scope: CoroutineScope,
    private val report: suspend (context: String, cause: Throwable) -> Unit,
    private val closeBackoffMs: List<Long> = listOf(2_000L, 5_000L, 15_000L),
) {
    /**
     * Null separates "not loaded yet" from an empty list; visible shows both as empty.
     */
    private val _server = MutableStateFlow<List<PrincipalChat>?>(null) // null until the first list arrives
    val server: StateFlow<List<PrincipalChat>?> = _server

    /** Chats closed this session — hidden immediately, their server close retried on failure. */
    private val _hidden = MutableStateFlow<Set<String>>(emptySet())
    val hidden: StateFlow<Set<String>> = _hidden

    /** The list stream, collected into [server] until the returned job is cancelled. */
    fun start(): Job = scope.launch {
        api.chatList().collect { _server.value = it }
    }

    /** The displayed list: the server view minus chats closed this session. */
    fun visible(server: List<PrincipalChat>?, hidden: Set<String>): List<PrincipalChat> =
        (server ?: emptyList()).filterNot { it.name in hidden }

    /** Dismiss a chat: hide it now, close it on the server in the background. Permanent failures
     *  (401/403/404) stop retrying; transient failures retry before a hard failure is reported. */
    fun close(name: String) {
        // The chat is hidden before any server call, and a failed close never unhides it.
        _hidden.value = _hidden.value + name
        scope.launch {
            var last: Throwable? = null
            // Attempts are one immediate try plus one per backoff entry; the default gives 4 tries
            // after waits of 0, 2, 5 and 15 seconds, about 22 seconds in all.
            for (wait in listOf(0L) + closeBackoffMs) {
                if (wait > 0) delay(wait)
                try {
                    withContext(Dispatchers.IO) { api.closeChat(name) }
                    return@launch // closed on the server
                } catch (e: Throwable) {
                    last = e
                    // These statuses end the retries without calling report, and the chat stays
                    // hidden.
                    if (e is ApiException && e.status == 401 || e is ApiException && e.status == 403 || e is ApiException && e.status == 404) {
                        return@launch
                    }
                }
            }
            // This is reached only when every attempt failed, and it reports just the last error.
            last?.let { report("chat close failed after retries", it) }
        }
    }
}
