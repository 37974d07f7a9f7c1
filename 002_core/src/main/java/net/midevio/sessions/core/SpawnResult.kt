package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/** Response body of `POST /api/sessions`: the name of the session that was spawned. */
@Serializable
data class SpawnResult(val session: String)
