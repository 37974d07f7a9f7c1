package net.midevio.sessions.app.ui

/** The People surface as data. */
data class People(
    val people: List<Person>,
    val areas: List<Area>,
    val auditIntact: Boolean,
    val auditEntries: Int,
    val audit: List<AuditLine>,
)
