/*
 * Serializable option record: only label is required, and absent fields decode to empty strings or
 * false.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class GateOption(
    val label: String,
    val reason: String = "",
    val recommended: Boolean = false,
    val id: String = "",
    val image_url: String = "",
)
