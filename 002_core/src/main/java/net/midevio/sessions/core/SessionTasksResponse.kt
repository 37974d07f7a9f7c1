/*
 * Task-session reply body; any field absent from the JSON decodes as empty.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class SessionTasksResponse(
    val task_sessions: List<TaskSession> = emptyList(),
    val heal_tasks: Map<String, HealTaskInfo> = emptyMap(),
)
