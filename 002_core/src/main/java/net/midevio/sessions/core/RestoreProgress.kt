@file:JvmName("RestoreProgressKt")

package net.midevio.sessions.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

import net.midevio.kit.core.ApiException

/**
 * One rebuild progress report, kept as its raw JSON. Fields are read on
 * demand; missing or blank text fields read as empty.
 */
data class RestoreProgress(
    val raw: JsonObject,
    val receivedAt: Long,
) {
    /**
     * A JSON null, a non-primitive value or a blank string all count as absent.
     */
    private fun s(key: String): String? =
        (raw[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull
            ?.takeIf { it.isNotBlank() }

    /**
     * Numbers sent as strings such as "3" still parse; fractions and non-numbers read as null.
     */
    private fun n(key: String): Long? = (raw[key] as? JsonPrimitive)?.longOrNull

    val host: String get() = s("host").orEmpty()
    val step: String get() = s("step").orEmpty()
    /**
     * Falls back to the table title for the step, then to the raw step name.
     */
    val title: String get() = s("title") ?: RestoreProgressText.STEP_TITLES[step] ?: step
    val stepNo: Long? get() = n("step_no")
    val steps: Long? get() = n("steps")
    val status: String get() = s("status").orEmpty()
    val what: String get() = s("what").orEmpty()
    val next: String get() = s("next").orEmpty()
    val warnings: List<String>
        get() = (raw["warnings"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()

    val failed: Boolean get() = status == "failed"
    /**
     * Both must hold: an "ok" status on an earlier step means only that step is done.
     */
    val finished: Boolean get() = status == "ok" && step == "finish"
}

/**
 * Fetches the latest rebuild report. Returns null when none has arrived
 * (404) or the reply lacks a status object or a receive time.
 */
suspend fun SessionsApi.restoreStatus(): RestoreProgress? {
    return try {
        val body = request("GET", "/api/restore/status")
        val d = json.parseToJsonElement(body).jsonObject
        val status = d["status"] as? JsonObject ?: return null
        // Without a receive time no age can be shown, so the report counts as absent.
        val receivedAt = (d["received_at"] as? JsonPrimitive)?.longOrNull ?: return null
        RestoreProgress(status, receivedAt)
    } catch (e: ApiException) {
        // Only 404 means no report yet; other API errors reach the caller.
        if (e.status == 404) null else throw e
    }
}
