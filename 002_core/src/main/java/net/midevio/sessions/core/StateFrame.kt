/*
 * Holds one decoded state snapshot of sessions and their per-session maps, with helpers that read
 * those maps and lists by session name.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when any key is missing.
 */
@Serializable
data class StateFrame(
    val type: String = "state",
    val ts: Long = 0,
    val sessions: List<SessionEntry> = emptyList(),
    val labels: Map<String, String> = emptyMap(),
    val activity: Map<String, String> = emptyMap(),
    val lastSent: Map<String, Long> = emptyMap(),
    val focus: String? = null,
    val models: Map<String, String> = emptyMap(),
    val defaultModel: String? = null,
    val task_sessions: List<TaskSession> = emptyList(),
    val questions: Map<String, PendingQuestion> = emptyMap(),
) {
    /**
     * A session with no activity entry counts as neither working nor blocked.
     */
    fun isWorking(session: String) = activity[session] == "working"
    fun isBlocked(session: String) = activity[session] == "blocked"

    /**
     * Linear scan; with duplicate names the first match wins, and no match gives null.
     */
    fun taskFor(session: String): TaskSession? =
        task_sessions.firstOrNull { it.session_name == session }

    /**
     * Same first-match rule as taskFor.
     */
    fun entry(session: String): SessionEntry? =
        sessions.firstOrNull { it.name == session }
}
