/*
 * Serializable session reply whose fields all have defaults, so an empty JSON object decodes.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class GateSessionResult(
    val ok: Boolean = false,
    val session: String = "",
    val already_open: Boolean = false,
)
