/*
 * Serializable snapshot of queue pools and tasks; missing fields decode as null or empty lists.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class QueuesOverview(
    val now: String? = null,
    val pools: List<QueuePool> = emptyList(),
    val tasks: List<QueueTask> = emptyList(),
)
