package net.midevio.sessions.app

/**
 * The update machine's observable state.
 */
sealed interface UpdateState {
    /**
     * Idle adds no suffix, so the line is just the version.
     */
    data object Idle : UpdateState

    /** A check in flight. */
    data object Checking : UpdateState

    /** A check found nothing newer; `at` is when. */
    data class UpToDate(val at: Long) : UpdateState

    /** Downloading `version`. */
    data class Downloading(val version: String) : UpdateState

    /** Staged `version`; restart applies it. */
    data class Ready(val version: String) : UpdateState

    data class Failed(val message: String) : UpdateState

    /** Updates are switched off, with the reason. */
    data class Unavailable(val reason: String) : UpdateState

    companion object {
        /** Freshness window for a check result, in milliseconds. */
        const val FRESH_MS = 5_000L

        /** Status line: the version plus a suffix describing the state. */
        fun line(version: String, s: UpdateState, fresh: Boolean): String {
            // Running and staged states always show. Up-to-date, failed and unavailable show only
            // while fresh, then the line falls back to the bare version. Failure text is cut to 40
            // characters and the reason to 48.
            val suffix = when (s) {
                Checking -> " · checking…"
                is Downloading -> " · downloading ${s.version}…"
                is Ready -> " · update ready — restart"
                is UpToDate -> if (fresh) " · up to date" else ""
                is Failed -> if (fresh) " · couldn't check: ${s.message.take(40)}" else ""
                is Unavailable -> if (fresh) " · updates off: ${s.reason.take(48)}" else ""
                Idle -> ""
            }
            return "$version$suffix"
        }

        /** Clickable unless a check or download is running. */
        fun clickable(s: UpdateState): Boolean = s !is Checking && s !is Downloading
    }
}
