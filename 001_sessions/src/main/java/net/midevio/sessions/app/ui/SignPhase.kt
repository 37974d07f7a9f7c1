package net.midevio.sessions.app.ui

import net.midevio.sessions.core.SignRequest

/**
 * The phase of the signing card. [Working] and [Closed] carry a status [line];
 * [Failed] carries a [message] and, when known, the request.
 */
internal sealed interface SignPhase {
    data object Loading : SignPhase
    data class Ready(val r: SignRequest) : SignPhase
    data class Working(val r: SignRequest, val line: String) : SignPhase
    data class Closed(val r: SignRequest, val line: String, val signed: Boolean) : SignPhase
    /**
     * The request is nullable because a failure can happen before any request is known.
     */
    data class Failed(val r: SignRequest?, val message: String) : SignPhase
}
