package net.midevio.sessions.app.ui

import net.midevio.sessions.core.PendingQuestion
import net.midevio.sessions.core.SessionsApi

/** Releases the pending question on the engine side. Failures are ignored. */
internal suspend fun releaseCardQuestion(api: SessionsApi, question: PendingQuestion) {
    // Any throwable from releaseQuestion, cancellation included, is caught and dropped here.
    runCatching { api.releaseQuestion(question.id) }
}
