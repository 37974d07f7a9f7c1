/*
 * Serializable wrapper for session entries; a missing list decodes as empty.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class SessionListResponse(
    val sessions: List<SessionEntry> = emptyList(),
)
