package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * A gate — something blocked waiting on the user. Kinds: plain decision ("decision",
 * also any record without a kind), "action", "relaying" and "photo_review".
 * Field names are the serialized keys.
 */
@Serializable
data class Gate(
    val id: String,
    val system: String = "",
    val system_label: String = "",
    val urgent: Boolean = false,
    val raised_ms: Long = 0,
    val headline: String = "",
    val what_happened: String = "",
    val question: String = "",
    val options: List<GateOption> = emptyList(),
    val details: String = "",
    val kind: String = "decision",
    val images: List<GateImage> = emptyList(),
    /** Inline contract, if any (else null). */
    val contract: GateContract? = null,
    /** Session id the gate belongs to, if any. */
    val session: String? = null,
    /** Inline facts, if any (else empty). */
    val facts: List<GateFact> = emptyList(),
    /** Deadline, present when the gate carries one. */
    val due_date: String? = null,
    /** Display label for [due_date]. */
    val due_label: String = "",
    /** Epoch-ms for [due_date], when present. */
    val due_ms: Long? = null,
) {
    /** What to show for the system chip — the label when one is set, else the raw slug. */
    val label get() = system_label.ifBlank { system }
    /**
     * Exact, case-sensitive matches on kind. A record without a kind gets "decision", and any
     * unlisted kind string leaves all three flags false.
     */
    val isAction get() = kind == "action"
    /**
     * At most one of these flags is true, since each compares the same field with a different
     * literal.
     */
    val isRelaying get() = kind == "relaying"
    val isPhotoReview get() = kind == "photo_review"
}
