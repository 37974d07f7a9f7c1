/*
 * Describes a session tied to a task in some task system.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input with missing keys.
 */
@Serializable
data class TaskSession(
    val task_id: String = "",
    val task_system: String = "",
    val session_name: String = "",
    val created_at: String? = null,
)
