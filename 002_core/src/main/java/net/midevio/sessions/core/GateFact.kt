/*
 * Serializable label and value pair; both fields have defaults, so either may be missing when
 * decoded.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class GateFact(
    val label: String = "",
    val value: String = "",
)
