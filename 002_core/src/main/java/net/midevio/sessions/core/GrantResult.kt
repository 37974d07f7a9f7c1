package net.midevio.sessions.core

/** What a grant call resolved to. */
sealed interface GrantResult {
    /**
     * The grant was accepted. `expiresAt` is the expiry hint when present.
     */
    data class Granted(
        val expiresAt: Long?,
        val touched: Boolean = false,
    ) : GrantResult

    /** A hard refusal with its status and reason. */
    data class Refused(val status: Int, val reason: String) : GrantResult
}
