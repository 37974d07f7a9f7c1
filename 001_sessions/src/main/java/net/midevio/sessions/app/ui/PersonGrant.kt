package net.midevio.sessions.app.ui

/** One grant as the owner sees it — a role on a set of areas, and what state it is in. */
data class PersonGrant(
    val id: String,
    val role: String,
    val areas: List<String>,
    val areaLabels: List<String>,
    val status: String,
    val expiresAt: Long,
)
