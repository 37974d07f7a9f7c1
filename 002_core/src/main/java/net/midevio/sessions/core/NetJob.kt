/*
 * Exposes one restore job's fields as properties computed from the wrapped JSON object on each
 * access. A missing numeric field falls back to 0, and a missing id, host, serial or next value
 * falls back to empty text. The running and cancellable flags and headline() are all derived from
 * phase, finishedAt and the byte counters.
 */
package net.midevio.sessions.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** One restore's journal record, wrapping the daemon's "job" json. */
data class NetJob(val raw: JsonObject) {
    val id: String get() = raw["id"].str ?: ""
    val phase: String get() = raw["phase"].str ?: "?"
    val host: String get() = raw["host"].str ?: ""
    val targetSerial: String get() = raw["target_serial"].str ?: ""
    val bytesDone: Long get() = raw["bytes_done"]?.jsonPrimitive?.longOrNull ?: 0
    val bytesTotal: Long get() = raw["bytes_total"]?.jsonPrimitive?.longOrNull ?: 0
    val error: String? get() = raw["error"].str
    val next: String get() = raw["next"].str ?: ""
    val startedAt: Long get() = raw["started_at"]?.jsonPrimitive?.longOrNull ?: 0
    /**
     * Null when finished_at is absent or not a whole number, so running treats such a job as still
     * running.
     */
    val finishedAt: Long? get() = raw["finished_at"]?.jsonPrimitive?.longOrNull
    val running: Boolean get() = finishedAt == null
    /**
     * Only a job that is still running and in one of these four phases can be cancelled; jobs in
     * installing, booting or an end state cannot.
     */
    val cancellable: Boolean
        get() = running && phase in setOf("connecting", "checking", "writing", "verifying")
    /** The "says" text of each step, in order. */
    val steps: List<String>
        get() = (raw["steps"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.get("says").str } ?: emptyList()

    /** One plain line describing this restore's current phase. */
    fun headline(): String = when (phase) {
        "installing" -> "Handed over: $host is installing SEQ1 onto disk $targetSerial."
        "writing" -> if (bytesTotal > 0) {
            // Integer division truncates: 750 of 1,000 bytes gives 75, and 1,500,000 bytes shows
            // as 1 MB. The bytesTotal > 0 check keeps this from dividing by zero.
            val pct = bytesDone * 100 / bytesTotal
            "Writing the restore image: $pct% (${bytesDone / 1_000_000} of ${bytesTotal / 1_000_000} MB)"
        } else {
            "Writing the restore image…"
        }
        "verifying" -> "Reading the image back to check every byte…"
        "booting" -> "Starting the restore image's installer on $host…"
        "checking" -> "Checking the disks on $host…"
        "connecting" -> "Connecting to $host…"
        // Terminal headlines say what happened.
        "failed" -> "Stopped: ${error ?: "the restore failed"}"
        "cancelled" -> "Cancelled. The restore disk was not touched."
        else -> phase
    }
}
