package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/** Response body of `POST /api/state-token`: the token for the state socket. */
@Serializable
data class StateTokenResponse(val token: String)
