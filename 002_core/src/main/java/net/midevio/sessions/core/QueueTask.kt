package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * A task in a pool queue.
 *
 * Every field has a default, so parsing never fails on a missing key.
 */
@Serializable
data class QueueTask(
    val id: String = "",
    val pool: String = "",
    val system: String = "",
    val title: String = "",
    val priority: String = "",
    val created_at: String? = null,
    val ready: Boolean = false,
    val deferred_until: String? = null,
    val deferred_reason: String? = null,
    val interactive: Boolean = false,
    val description: String = "",
)
