/*
 * Serializable chat text tied to a session, with its creation time and optional error, generation
 * and acceptance fields.
 */
package net.midevio.sessions.app

import kotlinx.serialization.Serializable

@Serializable
data class PendingChat(
    val id: String,
    val session: String,
    val text: String,
    val createdAt: Long,
    val lastError: String? = null,
    val generation: Long? = null,
    val acceptedAt: Long? = null,
)
