package net.midevio.sessions.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The host's picture. `stick` is kept as raw JSON.
 *
 * All fields default: missing fields decode to empty values, and a missing `stick` to null.
 */
@Serializable
data class RescueHostInfo(
    val fp: String = "",
    val hostname: String = "",
    val product: String = "",
    val macs: List<String> = emptyList(),
    val ips: List<String> = emptyList(),
    val boot: String = "",
    val stick: JsonObject? = null,
)
