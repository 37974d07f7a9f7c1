// Stand-in for the kit's ApiException (net.midevio.kit.core), written from its callers: the error an
// AuthedHttp call throws for a non-2xx answer (core/SessionsApi*.kt, app/voice/Outbox.kt, core/RescueRelay.kt).
package net.midevio.kit.core

/**
 * An HTTP error from the API. [status] is the HTTP status (0 when there was none); [message] is
 * `"<METHOD> <path> → <status> <body>"` for errors thrown by [AuthedHttp.request], so callers can
 * match on the server's body text.
 */
class ApiException(val status: Int, message: String) : Exception(message) {
    /** The session token was refused (401). */
    val isUnauthorised: Boolean get() = status == 401

    /** Worth retrying later: request timeout, rate limit or a server error. */
    fun isTransient(): Boolean = status == 408 || status == 429 || status >= 500
}
