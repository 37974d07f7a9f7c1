package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * One notification. `link` / `session` / `task` are optional.
 */
@Serializable
data class Note(
    val id: String,
    val source: String = "",
    val title: String = "",
    val body: String = "",
    val level: String = "info",
    val link: String? = null,
    val session: String? = null,
    val task: String? = null,
    val at_ms: Long = 0,
    val created_ms: Long = 0,
    val read: Boolean = false,
)
