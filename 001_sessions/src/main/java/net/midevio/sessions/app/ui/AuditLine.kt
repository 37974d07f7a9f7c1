package net.midevio.sessions.app.ui

/** An audit-log entry: the action, who did it, and when. */
data class AuditLine(val action: String, val who: String, val at: Long)
