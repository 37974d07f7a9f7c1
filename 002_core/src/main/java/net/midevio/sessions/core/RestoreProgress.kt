package net.midevio.sessions.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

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
