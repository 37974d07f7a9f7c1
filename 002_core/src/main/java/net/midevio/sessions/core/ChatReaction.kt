/*
 * Serializable emoji reaction on a message; a missing created_at decodes as 0.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class ChatReaction(
    val message_id: String,
    val emoji: String,
    val created_at: Long = 0,
)
