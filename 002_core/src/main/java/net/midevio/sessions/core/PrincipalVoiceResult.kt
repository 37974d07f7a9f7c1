/*
 * Serializable voice result; fields missing from decoded input fall back to false or null.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class PrincipalVoiceResult(
    val ok: Boolean = false,
    val session: String? = null,
    val transcript: String? = null,
    val id: String? = null
)
