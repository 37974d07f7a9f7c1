package net.midevio.sessions.core

/** How a principal's chat message fared once it was sent. */
sealed interface PrincipalSendOutcome {
    /** Delivered; a reply, if any, arrives through the message stream. */
    data object Sent : PrincipalSendOutcome

    /** Not delivered, with the reason to show (may be blank). */
    data class Failed(val reason: String) : PrincipalSendOutcome

    /** Sent, but no agent session took it up in time. */
    data object Silence : PrincipalSendOutcome
}
