/*
 * Decoded result of a notes change: a success flag plus changed and unread counts.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class NotesChange(
    val ok: Boolean = false,
    val changed: Int = 0,
    val unread: Int = 0,
)
