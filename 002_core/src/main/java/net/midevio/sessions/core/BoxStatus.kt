package net.midevio.sessions.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Typed view over the box status snapshot (server, phase, mode, heartbeat, canary, ping, robot,
 * auto, recommended_action, audit_tail). Backed by the raw [JsonObject] so unnamed fields are
 * still reachable; missing/typed-wrong fields read as null or a default rather than throwing.
 */
data class BoxStatus(val raw: JsonObject) {

    /**
     * Walks nested object keys; a missing key or a non-object step yields null instead of
     * throwing.
     */
    private fun at(vararg path: String): JsonElement? {
        var e: JsonElement? = raw
        for (p in path) e = (e as? JsonObject)?.get(p)
        // JSON null counts as absent, so callers fall back to their defaults.
        return e?.takeIf { it !is JsonNull }
    }

    /**
     * Arrays and objects fail the cast and read as null; numbers come back as their text.
     */
    private fun s(vararg path: String): String? =
        (at(*path) as? JsonPrimitive)?.contentOrNull

    /**
     * Defaults keep these non-null for display; an empty server or challenge can also mean the
     * field was absent or null.
     */
    val server: String get() = s("server_ip") ?: ""
    val phase: String get() = s("phase") ?: "unknown"
    val mode: String get() = s("mode") ?: "?"
    val challenge: String get() = s("challenge") ?: ""

    // Top-level health gate and the recommended next action.
    val healthy: Boolean get() = ((at("box_looks_healthy") as? JsonPrimitive)?.booleanOrNull) == true
    val recommended: String? get() = s("recommended_action")

    // Nested component checks; null when the block or field is absent.
    val canaryOk: Boolean? get() = (at("canary", "ok") as? JsonPrimitive)?.booleanOrNull
    /**
     * Fractional or non-numeric values read as null, the same as absent.
     */
    val canaryDownSince: Long? get() = (at("canary", "down_since") as? JsonPrimitive)?.longOrNull
    val pingOk: Boolean? get() = (at("ping", "ok") as? JsonPrimitive)?.booleanOrNull
    val pingDetail: String get() = s("ping", "detail") ?: ""
    val heartbeatAge: Long? get() = (at("heartbeat", "age_secs") as? JsonPrimitive)?.longOrNull
    val robotOk: Boolean? get() = (at("robot", "ok") as? JsonPrimitive)?.booleanOrNull
    val robotPower: String? get() = s("robot", "operating_status")
    val autoBlocked: String? get() = s("auto", "blocked")
    val lastProbeAt: Long? get() = (at("last_probe_at") as? JsonPrimitive)?.longOrNull

    // Operator-trail audit entries.
    val auditTail: List<JsonObject>
        get() = (at("audit_tail") as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
}
