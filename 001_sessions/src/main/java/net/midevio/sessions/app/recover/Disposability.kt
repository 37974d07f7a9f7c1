package net.midevio.sessions.app.recover

import java.time.Instant
import java.time.OffsetDateTime
import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import net.midevio.kit.core.Ed25519

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The signed proof of whether the box could be gone (`disposability.json`). This class only
 * reads and shows it, with its age.
 */
object Disposability {

    const val URL = "https://media.vendor.example/dr/disposability.json"
    const val FORMAT = "seq1-box-disposability/1"

    /**
     * Titles of the verbatim `__backup__` documents of the recovery bundle, in the order the
     * recover screen shows them.
     */
    const val BACKUP_MANIFEST = "__backup__manifest"
    const val BACKUP_RUNBOOK = "__backup__runbook"
    const val BACKUP_ONBOARDING = "__backup__onboarding"
    const val BACKUP_SCREENSHOTS = "__backup__screenshots"
    const val BACKUP_IDENTITY = "__backup__identity"
    const val BACKUP_DEFENSE = "__backup__defense"

    /** Public key the signature is checked against. */
    private const val KEY = "ga2dzlHJZyyOE/bOEz8M4MbzEoFRMwTzflZkn+zY7HM="

    /** Older than this, a snapshot counts as stale. */
    const val STALE_AFTER_SECS = 3 * 3600L

    data class Snapshot(
        val host: String,
        val generatedAt: Instant,
        val disposable: Boolean,
        val headline: String,
        val checks: List<Check>,
        val notCovered: List<String>,
    ) {
        val failing: List<Check> get() = checks.filter { !it.ok }
        /**
         * Clamped at zero, so a generated_at in the future reads as age 0 and never as stale.
         */
        fun ageSecs(now: Instant = Instant.now()): Long =
            (now.epochSecond - generatedAt.epochSecond).coerceAtLeast(0)
        /**
         * Strictly greater: an age of exactly 10800 s is still fresh.
         */
        fun stale(now: Instant = Instant.now()): Boolean = ageSecs(now) > STALE_AFTER_SECS
    }

    data class Check(val id: String, val ok: Boolean, val reason: String)

    enum class Level { DISPOSABLE, NOT_DISPOSABLE, STALE, UNKNOWN }

    fun fetch(http: OkHttpClient, url: String = URL): Pair<ByteArray, ByteArray> =
        get(http, url) to get(http, "$url.sig")

    fun parse(body: ByteArray, sigB64: ByteArray, key: String = KEY): Snapshot {
        // Any failure to decode the key or signature counts as a mismatch. The signature is
        // checked over the raw body bytes before anything is parsed. The trim lets a trailing
        // newline in the .sig file pass.
        val ok = runCatching {
            Ed25519.verify(Base64.getDecoder().decode(key), body, Base64.getDecoder().decode(String(sigB64, Charsets.US_ASCII).trim()))
        }.getOrDefault(false)
        if (!ok) throw Untrusted("disposability signature does not match")

        val root = runCatching { json.parseToJsonElement(String(body)).jsonObject }.getOrNull()
            ?: throw Untrusted("disposability unreadable")
        if (root.str("format") != FORMAT) throw Untrusted("unknown disposability format")

        // A missing, non-string or offset-less generated_at makes !! or parse throw, and that is
        // reported as no date.
        val at = runCatching { OffsetDateTime.parse(root.str("generated_at")!!).toInstant() }.getOrNull()
            ?: throw Untrusted("disposability has no date")
        val disposable = root["disposable"]?.jsonPrimitive?.booleanOrNull
            ?: throw Untrusted("disposability has no verdict")

        val checks = root["checks"]?.jsonArray?.map { raw ->
            val c = raw.jsonObject
            // A check with a missing or non-boolean ok counts as failing, so it shows up in
            // failing.
            Check(c.str("id") ?: "?", c["ok"]?.jsonPrimitive?.booleanOrNull ?: false, c.str("reason") ?: "")
        } ?: throw Untrusted("disposability has no checks")

        return Snapshot(
            host = root.str("host") ?: "",
            generatedAt = at,
            disposable = disposable,
            headline = root.str("headline") ?: "",
            checks = checks,
            notCovered = root["not_covered"]?.jsonArray?.mapNotNull { runCatching { it.jsonPrimitive.content }.getOrNull() } ?: emptyList(),
        )
    }

    /**
     * STALE is its own state and wins over the verdict, so an old snapshot never shows as
     * DISPOSABLE.
     */
    fun level(s: Snapshot?, now: Instant = Instant.now()): Level = when {
        s == null -> Level.UNKNOWN
        // Staleness is tested before the verdict, so an old snapshot with disposable=true never
        // reads as DISPOSABLE.
        s.stale(now) -> Level.STALE
        s.disposable -> Level.DISPOSABLE
        else -> Level.NOT_DISPOSABLE
    }

    private fun get(http: OkHttpClient, url: String): ByteArray =
        http.newCall(Request.Builder().url(url).header("Cache-Control", "no-cache").build()).execute().use { resp ->
            if (!resp.isSuccessful) throw Recover.Unreachable("media.vendor.example answered ${resp.code}")
            resp.body?.bytes() ?: throw Recover.Unreachable("empty answer")
        }

    /** Readable label for a `checks[].id`; an unknown id is returned as is. */
    fun checkLabel(id: String): String = when (id) {
        "only_on_box" -> "Only on the box"
        "bundle" -> "Recovery bundle"
        "drills" -> "Restore drills"
        "stores" -> "Data stores"
        "crucial" -> "Crucial drive"
        "devices" -> "Restore image on devices"
        else -> id
    }

    /** What a `checks[].id` makes sure of, for its tooltip; empty for an unknown id. */
    fun checkDescription(id: String): String = when (id) {
        "only_on_box" -> "Nothing that matters exists only on the box: every store has a copy elsewhere."
        "bundle" -> "The sealed recovery bundle is published and opens with the escrow key."
        "drills" -> "A restore from the backups has been rehearsed recently and passed."
        "stores" -> "Every data store was backed up recently and its backup reads back."
        "crucial" -> "The Crucial drive holds a recent, complete pass of the box."
        "devices" -> "This household's devices hold a current, signed restore image."
        else -> ""
    }

    /** Rounded age, e.g. "42 min ago" or "3 h ago". */
    fun ago(secs: Long): String = when {
        secs < 90 -> "just now"
        // Rounds to the nearest minute or hour. For example, 150 s gives "3 min ago", 5400 s gives
        // "2 h ago", and 172800 s gives "2 days ago" (days are floored).
        secs < 90 * 60 -> "${(secs + 30) / 60} min ago"
        secs < 48 * 3600 -> "${(secs + 1800) / 3600} h ago"
        else -> "${secs / 86400} days ago"
    }

    private val json = Json { ignoreUnknownKeys = true }

    /** String value of [k], or null when it is missing or not a string. */
    private fun JsonObject.str(k: String): String? =
        (this[k]?.jsonPrimitive?.takeIf { it.isString })?.content

    class Untrusted(message: String) : Exception(message)
}
