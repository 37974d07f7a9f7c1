/*
 * Serializable task record whose title and system both default to empty strings.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class HealTaskInfo(
    val title: String = "",
    val system: String = "",
)
