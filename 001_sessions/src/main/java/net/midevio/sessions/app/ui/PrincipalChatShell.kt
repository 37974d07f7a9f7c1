package net.midevio.sessions.app.ui

import java.io.IOException
import net.midevio.kit.core.ApiException
import net.midevio.sessions.core.PrincipalChat

// Maps failures to friendly messages and builds display titles for chats.
private const val MAX_STAGED = 10

/** A human, plain-English problem. No service, provider, VM, or path names.
 *  The second value is true when the message carries a "We've been told" line. */
fun plainProblem(e: Throwable): Pair<String, Boolean> {
    // A null message becomes empty, so every contains check below is false and only the status or
    // type can match.
    val msg = e.message.orEmpty()
    // The first matching branch wins, so this order decides the message when several branches
    // would fit.
    return when {
        // Checked before the status branches, so a read-only refusal keeps its own message even
        // when it arrives as 401 or 403.
        e is ApiException && msg.contains("view_as_read_only") ->
            "Read-only view: act as them to change anything." to false
        e is ApiException && e.status == 429 ->
            "That is the limit for today. Please try again tomorrow." to false
        e is ApiException && e.status == 413 ->
            "That file is too big to attach." to false
        // Speech-to-text had nothing to hear. User-fixable (say it closer /
        // louder), not a staff task - so no "We've been told".
        e is ApiException && msg.contains("nothing_heard") ->
            "We did not hear anything. Try again, a little closer." to false
        // The recording could not be read. Ask them to try once more, plainly.
        // Not a staff task, no "we've been told".
        e is ApiException && msg.contains("unusable_audio") ->
            "We could not make out that recording. Please try again." to false
        // No chat space exists for this user yet.
        e is ApiException && msg.contains("no_principal_environment") ->
            "Your chat space is not set up yet. We've been told, and Alex will sort it out." to true
        // The user's chat space is starting or unreachable right now.
        // Transient and fixable by waiting, so show a calm "try again in a
        // minute" - not "we've been told".
        e is ApiException && (msg.contains("environment_starting") || msg.contains("environment_unavailable")) ->
            "Your chat space is still starting. Try again in a minute." to false
        // Kept after the code-based branches, so a 401 or 403 carrying one of those codes gets the
        // more specific message.
        e is ApiException && (e.status == 401 || e.status == 403) ->
            "Your access has ended." to false
        // Anything unmatched, including API errors with no listed code or status, falls to the
        // default.
        e is IOException ->
            "No connection. Check your internet and try again." to false
        else -> "Something went wrong. We've been told." to true
    }
}

/** A chat's display title: the trimmed label, or "Chat N" (N = index + 1)
 *  when there is no label or it is blank. */
fun chatTitle(c: PrincipalChat, index: Int): String =
    c.label?.trim()?.takeIf { it.isNotEmpty() } ?: "Chat ${index + 1}"
