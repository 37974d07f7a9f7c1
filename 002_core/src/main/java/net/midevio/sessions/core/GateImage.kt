/*
 * Serializable image record; decoding requires id and url, while a missing can_approve is taken as
 * true.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class GateImage(
    val id: String,
    val url: String,
    val caption: String = "",
    val can_approve: Boolean = true,
)
