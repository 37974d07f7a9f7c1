package net.midevio.sessions.app.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** The sandbox area; it is left out of the area list. */
const val TEST_AREA = "test/sandbox"

/**
 * A missing or non-numeric value reads as 0, which endsText shows as no date.
 */
private fun JsonObject.long(k: String): Long = (this[k] as? JsonPrimitive)?.longOrNull ?: 0L

/**
 * Only a JSON true literal counts; a missing key or the quoted string "true" reads as false.
 */
private fun JsonObject.bool(k: String): Boolean = this[k]?.toString() == "true"

fun parsePeople(r: JsonObject): People {
    val labels = (r["compartment_labels"] as? JsonObject)
        ?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap()
    val areas = list(r, "compartments").filter { it != TEST_AREA }.map { Area(it, labels[it] ?: areaLabel(it)) }
    // Test principals are dropped; removed people sort after current ones, then by name ignoring
    // case.
    val everyone = objs(r, "principals").filter { !it.bool("test") }.map { p ->
        Person(
            pubkey = s(p, "pubkey"),
            npub = s(p, "npub"),
            label = s(p, "label"),
            role = s(p, "role"),
            removed = p.bool("revoked"),
            agreementSigned = ((p["agreement"] as? JsonObject)?.get("current") as? JsonObject)?.let { current ->
                "${s(current, "typed_name")}, ${s(current, "signed_date")}, version ${s(current, "version")}"
            }.orEmpty(),
            grants = objs(p, "grants").map { g ->
                val ids = list(g, "compartments")
                // Labels are used only when there is one per area id, so areas and areaLabels stay
                // paired by index; otherwise all labels are derived from the ids.
                val names = list(g, "compartment_labels").let { if (it.size == ids.size) it else ids.map(::areaLabel) }
                PersonGrant(
                    id = s(g, "grant_id"),
                    role = s(g, "role"),
                    areas = ids,
                    areaLabels = names,
                    status = s(g, "status"),
                    expiresAt = g.long("expires_at"),
                )
            },
        )
    }.sortedWith(compareBy({ it.removed }, { it.name.lowercase() }))
    // Audit subjects are a pubkey or a grant id; both map to the person's name.
    val names = everyone.associate { it.pubkey to it.name } +
        everyone.flatMap { p -> p.grants.map { it.id to p.name } }
    // A subject matching no pubkey or grant id shows as "someone".
    val audit = objs(r, "audit").map { a ->
        AuditLine(s(a, "action"), names[s(a, "subject")] ?: "someone", a.long("at"))
    }
    return People(everyone, areas, r.bool("audit_chain_intact"), s(r, "audit_entries").toIntOrNull() ?: 0, audit)
}

/**
 * Unknown codes drop the part before the first slash and capitalise each dash-separated word, e.g.
 * "client/north-side" becomes "North Side".
 */
fun areaLabel(code: String): String = when (code) {
    "client/boldthings" -> "BoldThings"
    "client/bodyworkswest" -> "BodyWorks West"
    "system/seq1" -> "SEQ1 (music)"
    "system/core" -> "The core system"
    TEST_AREA -> "Test area"
    else -> code.substringAfter('/').split('-')
        .joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }
}

/**
 * The first match wins: removed beats any grant, and a live grant beats one awaiting a signature.
 */
fun statusWord(p: Person): String = when {
    p.removed -> "Removed"
    p.openGrants.any { it.status == "live" } -> "Active"
    p.openGrants.any { it.status == "awaiting_agreement" } -> "Waiting for their signature"
    p.openGrants.any { it.status == "dormant" } -> "Standby"
    p.openGrants.any { it.status == "not_yet_valid" } -> "Starts later"
    // "No access" means no grants at all; grants that exist but none open give "Ended".
    p.grants.isEmpty() -> "No access"
    else -> "Ended"
}

fun summary(p: Person): String {
    // An area covered by several open grants is listed once.
    val g = p.openGrants.flatMap { it.areaLabels }.distinct()
    val what = when { p.removed -> "no longer has access"; g.isEmpty() -> "sees nothing"; else -> g.joinToString(", ") }
    return "${p.preset.title} · $what"
}

private val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.UK)

/** How many days a grant lasts. */
const val GRANT_DAYS = 90

/** The date an access ends, in words. */
fun endsText(expiresAt: Long, now: Long): String {
    // Zero or below means no end date, so nothing is shown.
    if (expiresAt <= 0) return ""
    val date = DATE.format(Instant.ofEpochSecond(expiresAt).atZone(ZoneId.of("Europe/London")))
    // An expiry equal to now already counts as ended.
    return if (expiresAt <= now) "Ended $date" else "Ends $date"
}

/** What the preset can do, in one plain sentence. */
fun canDoText(preset: Preset, areas: Collection<String>): String = when {
    // Family is checked first, so ticked areas do not change its text.
    preset == Preset.Family -> "They can: nothing yet. Family access shows no tasks."
    areas.isEmpty() -> "They can: nothing until you tick an area."
    else -> "They can: see the tasks for these areas."
}

/** The drafts that save a person: the principal if new or changed, then a grant, or revokes when no area is ticked. */
fun saveDrafts(
    existing: Person?, npub: String, name: String, preset: Preset,
    areas: Collection<String>, standby: Boolean,
): List<JsonObject> {
    // An existing person keeps their stored pubkey; the typed npub is used only when adding,
    // trimmed and without a "nostr:" prefix.
    val person = existing?.pubkey ?: npub.trim().removePrefix("nostr:")
    val out = mutableListOf<JsonObject>()
    // Write the principal when adding, or when its label or role changed.
    if (existing == null || existing.label != name.trim() || existing.role != preset.role) {
        out += buildJsonObject {
            put("action", "principal"); put("npub", person); put("role", preset.role); put("label", name.trim())
        }
    }
    if (areas.isNotEmpty()) {
        out += buildJsonObject {
            put("action", "grant"); put("npub", person); put("role", preset.role)
            put("dormant", standby); put("days", GRANT_DAYS)
            put("compartments", JsonArray(areas.map(::JsonPrimitive)))
            // The new grant replaces all open grants of an existing person.
            // Unticking everything is how they revoke: with no areas left, the revoke branch below fires.
            existing?.openGrants?.takeIf { it.isNotEmpty() }?.let { gs ->
                put("replaces", JsonArray(gs.map { JsonPrimitive(it.id) }))
            }
        }
    } else existing?.openGrants?.forEach { g ->
        out += buildJsonObject { put("action", "revoke"); put("grant_id", g.id) }
    }
    return out
}

fun switchOnDraft(g: PersonGrant): JsonObject =
    buildJsonObject { put("action", "activate"); put("grant_id", g.id) }

fun removeDraft(p: Person): JsonObject =
    buildJsonObject { put("action", "revoke"); put("npub", p.pubkey) }

/** Plain words for an audit action; an unknown action is shown as it is. */
fun auditWords(action: String): String = when (action) {
    "seq1-grant" -> "access set"
    "seq1-grant-activate" -> "switched on"
    "seq1-grant-revoke" -> "access ended"
    "seq1-principal" -> "added or updated"
    "signin" -> "signed in"
    "signin.refused" -> "sign-in refused"
    "view" -> "looked at their tasks"
    "view.refused" -> "had nothing to see"
    else -> action
}
