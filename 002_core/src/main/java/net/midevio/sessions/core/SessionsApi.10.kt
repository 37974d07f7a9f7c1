package net.midevio.sessions.core

import kotlinx.coroutines.delay
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.midevio.kit.core.ApiException
import net.midevio.kit.core.AuthedHttp

// This file holds part of the SessionsApi class: the session launch and chat backfill calls,
// their retry handling, and the small helpers and result type they use.
// Members used here but declared in other parts:
//   suspend fun spawn(model: String?, sessionId: String?, timeoutMs: Long, onRetry: (Int) -> Long): SpawnResult
//   suspend fun inject(session: String, text: String, flag: Boolean)
class SessionsApi : AuthedHttp() {

    /**
     * Linear backoff capped at 5 s: attempt 1 waits 1500 ms, 2 waits 3000, 3 waits 4500, and 4 or
     * later waits 5000.
     */
    private fun spawnDelay(attempt: Int): Long = (1500L * attempt).coerceAtMost(5000L)
    /**
     * Attempts 1–4 wait 2000, 4000, 6000 and 8000 ms, and later attempts stay at 8000.
     */
    private fun answerGateDelay(attempt: Int): Long = (2000L * attempt).coerceAtMost(8000L)

    /**
     * Spawns an agent, then (if a non-blank prompt was given) injects the trimmed prompt into it.
     * Returns the new session id.
     */
    suspend fun launch(
        prompt: String?,
        model: String?,
        onSpawned: (session: String) -> Unit = {}
    ): String {
        val session = spawn(model).session
        onSpawned(session) // hand the id to the caller before the prompt is injected.
        val p = prompt?.trim().orEmpty()
        if (p.isEmpty()) return session

        // Try the inject up to 5 times, 1.5 s apart, while the host answers 404 or 502–504;
        // any other status is thrown at once.
        return session.also { s ->
            var lastError: Throwable? = null
            for (attempt in 1..5) {
                try {
                    inject(s, p)
                    // The error is cleared so the rethrow below fires only when all five attempts
                    // failed.
                    lastError = null
                    break
                } catch (e: ApiException) {
                    if (e.status == 404 || e.status in 502..504) {
                        lastError = e
                        // There is no wait after the fifth failure, so at most four 1.5 s pauses
                        // (6 s) occur.
                        if (attempt < 5) delay(1500L)
                    } else {
                        throw e
                    }
                }
            }
            lastError?.let { throw it }
        }
    }

    /**
     * Posts `text` to the session's chat backfill endpoint. On an [ApiException] it waits 2 s and
     * tries again, as long as less than [budgetMs] has passed since the first try. Returns after
     * the first accepted post or once the budget is used up.
     */
    suspend fun chatBackfill(session: String, text: String, budgetMs: Long = 20_000L) {
        val body = buildJsonObject { put("session", session); put("text", text) }
        val start = System.currentTimeMillis()
        // The budget is checked only before each try, so a slow request can overrun it. Running
        // out returns silently without throwing.
        while (System.currentTimeMillis() - start < budgetMs) {
            try {
                request("POST", "/api/session-chat-backfill", body)
                return
            } catch (_: ApiException) {
                delay(2_000L)
            }
        }
    }

    data class ChatQueued(val queued: Boolean, val state: String?)
}
