package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * A state frame: its type and the sessions it carries.
 */
@Serializable
internal data class PrincipalStateFrame(
    val type: String = "",
    val sessions: List<PrincipalChat> = emptyList()
)
