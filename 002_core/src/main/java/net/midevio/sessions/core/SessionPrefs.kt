/*
 * Serializable preferences: six boolean show flags and a sort order string; missing keys decode to
 * defaults, which switch off only heal and intel.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class SessionPrefs(
    val showHealSessions: Boolean = false,
    val showIntelSessions: Boolean = false,
    val showPasnSessions: Boolean = true,
    val showInboxSessions: Boolean = true,
    val showParkedSessions: Boolean = true,
    val showOtherSessions: Boolean = true,
    val sortOrder: String = "numeric",
)
