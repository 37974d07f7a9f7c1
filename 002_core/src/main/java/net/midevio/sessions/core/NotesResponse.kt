/*
 * Decoded notes list with an unread count; absent fields decode as empty or zero.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class NotesResponse(
    val notifications: List<Note> = emptyList(),
    val unread: Int = 0,
)
