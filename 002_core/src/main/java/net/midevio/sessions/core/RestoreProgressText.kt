/*
 * Turns a rebuild report and the current time into display text: a headline, an optional detail
 * and a problem flag. describe checks for failed, then finished, then stalled, then in progress,
 * and uses ago for elapsed time; STEP_TITLES also supplies RestoreProgress.title when a report has
 * none.
 */
package net.midevio.sessions.core

object RestoreProgressText {
    /**
     * Keyed by the report's step field; an unknown step falls back to the raw step name.
     */
    val STEP_TITLES = mapOf(
        "network" to "Connecting to the internet",
        "unlock" to "Unlocking the backup",
        "secrets" to "Restoring keys and settings",
        "packages" to "Installing system software",
        "repos" to "Downloading the code",
        "databases" to "Restoring local databases",
        "build" to "Building the Northwind programs",
        "services" to "Starting the services",
        "tunnel" to "Switching northwind.example over to this server",
        "role" to "Taking over api.northwind.example",
        "finish" to "Final checks",
    )

    /** Two hours without a report counts as a stall. */
    const val QUIET_SECS: Long = 7200

    /**
     * now must share receivedAt's unit, seconds, because age is compared with QUIET_SECS and
     * passed to ago.
     */
    fun describe(p: RestoreProgress?, now: Long): Lines {
        if (p == null) return Lines(
            headline = "No rebuild has reported yet.",
            detail = "A rebuild from the restore stick reports each step here.",
            problem = false,
        )

        // Clamped so a receive time ahead of now reads as "just now", not negative.
        val age = (now - p.receivedAt).coerceAtLeast(0)
        // Step numbers show only when both exist, e.g. stepNo 3, steps 11 gives "Step 3 of 11,
        // Unlocking the backup".
        val where = listOfNotNull(
            p.stepNo?.takeIf { p.steps != null }?.let { "Step $it of ${p.steps}" },
            p.title,
        ).joinToString(", ")
        val host = if (p.host.isNotEmpty()) " on ${p.host}" else ""

        // Order matters: a failed or finished report is never called stalled, however old.
        return when {
            p.failed -> Lines(
                headline = "$where FAILED ${ago(age)}$host.",
                detail = listOfNotNull(p.what.takeIf { it.isNotEmpty() }, p.next.takeIf { it.isNotEmpty() }?.let { "Next: $it" })
                    .joinToString(" ").ifEmpty { null },
                problem = true,
            )
            p.finished -> Lines(
                headline = "Rebuild finished ${ago(age)}$host.",
                detail = p.warnings.takeIf { it.isNotEmpty() }?.let { "${it.size} warning(s): ${it.first()}" },
                problem = false,
            )
            age > QUIET_SECS -> Lines(
                headline = "$where done ${ago(age)}$host.",
                detail = "Nothing since. The server may have stopped: look at its screen.",
                problem = true,
            )
            else -> Lines(
                headline = "$where done ${ago(age)}$host.",
                detail = "Working on the next step.",
                problem = false,
            )
        }
    }

    /**
     * Integer division truncates: 5399 s gives "89 min ago", 5400 s gives "1 h ago".
     */
    fun ago(secs: Long): String = when {
        secs < 90 -> "just now"
        secs < 5400 -> "${secs / 60} min ago"
        secs < 172800 -> "${secs / 3600} h ago"
        else -> "${secs / 86400} days ago"
    }

    data class Lines(val headline: String, val detail: String?, val problem: Boolean)
}
