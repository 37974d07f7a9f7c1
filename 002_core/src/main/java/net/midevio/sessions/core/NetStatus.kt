/*
 * Exposes the daemon's status fields as properties computed from the raw JSON, wrapping a nested
 * job object in NetJob.
 */
package net.midevio.sessions.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** The daemon's status json. */
data class NetStatus(val raw: JsonObject) {
    val challenge: String get() = raw["challenge"].str ?: ""
    val hetzner: Boolean get() = (raw["hetzner"] as? JsonPrimitive)?.booleanOrNull == true
    /**
     * A job value that is absent, JSON null or not an object gives null.
     */
    val job: NetJob? get() = raw["job"]?.let { if (it is JsonObject) NetJob(it) else null }
}
