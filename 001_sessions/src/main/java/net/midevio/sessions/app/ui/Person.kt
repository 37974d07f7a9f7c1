package net.midevio.sessions.app.ui

/**
 * One person. The technical "which role on which areas" is hidden behind the [preset].
 *
 * [agreementSigned] records the signed agreement for this role; empty if there is none.
 */
data class Person(
    val pubkey: String,
    val npub: String,
    val label: String,
    val role: String,
    val removed: Boolean,
    val grants: List<PersonGrant>,
    val agreementSigned: String = "",
) {
    /**
     * An unrecognised role shows as the Developer preset, not as an error.
     */
    val preset: Preset get() = Preset.forRole(role)
    val name: String get() = label.ifBlank { "Unnamed" }
    /** Grants that are still doing something (or will, soon). */
    val openGrants: List<PersonGrant> get() = grants.filter { it.status in OPEN }

    /** The grant to show as "current": the open one expiring last if there is one, else the one expiring last. */
    val current: PersonGrant? get() = openGrants.maxByOrNull { it.expiresAt } ?: grants.maxByOrNull { it.expiresAt }

    companion object {
        /**
         * Any status outside this set counts as closed, so such a grant only becomes `current`
         * when no open grant exists.
         */
        val OPEN = setOf("live", "dormant", "not_yet_valid", "awaiting_agreement")
    }
}
