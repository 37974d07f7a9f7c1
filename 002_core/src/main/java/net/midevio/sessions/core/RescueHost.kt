/*
 * Describes one rescue host for kotlinx serialization; fields with defaults may be missing from
 * the input JSON.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * connected_at and last_seen are kept as raw JsonElement, so any JSON shape decodes.
 */
@Serializable
data class RescueHost(
    val id: String,
    val eph: String,
    val host: RescueHostInfo = RescueHostInfo(),
    val connected_at: JsonElement? = null,
    val last_seen: JsonElement? = null,
    val drill: Boolean = false,
    val granted_until: Long? = null,
)
