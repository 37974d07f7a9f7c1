package net.midevio.sessions.app

/** Clock-free selection decisions: callers supply the current time. */
object SelectionRules {
    /** How long a selected session may stay missing before it is replaced. */
    const val GONE_AFTER_MS: Long = 4000L
    /** Quiet period after local user activity before a remote focus is adopted;
     *  also the window in which a keystroke still counts as typing. */
    const val ACTIVITY_QUIET_MS: Long = 5000L
    /** Quiet period after this client's own focus write before a remote focus is adopted. */
    const val OWN_WRITE_QUIET_MS: Long = 10000L
    /** How long a focused text field still counts as typing after the last keystroke. */
    const val TYPING_SESSION_MS: Long = 30_000L

    /** Tracks how long the selection has been missing, against {@link #GONE_AFTER_MS}. */
    class Disappearance(private val goneAfterMs: Long = GONE_AFTER_MS) {
        /** The missing selection first observed, if still unresolved. */
        private var missing: String? = null
        /** When {@link #missing} was first observed. */
        private var since = 0L

        /** Whether {@code selected} (possibly already gone) should be replaced now,
         *  given whether it is still present. */
        fun shouldReselect(selected: String?, present: Boolean, now: Long): Boolean =
            when {
                // Nothing selected: pick one now, without waiting out goneAfterMs.
                selected == null -> true
                // Present again: forget the tracked absence so the next vanish is timed from
                // scratch.
                present -> { missing = null; false }
                // First miss of this selection, or a different one going missing: start timing.
                // Seen missing at 1000 with the default 4000 ms, replacement is allowed from 5000.
                selected != missing -> { missing = selected; since = now; false }
                // Resets per absence: a reappearance clears the missing-since time,
                // so this cannot fire early for a re-vanish.
                else -> now - since >= goneAfterMs
            }
    }

    /**
     * Whether a remote focus different from the current selection may be adopted:
     * never while the detail is showing or the user is typing or dictating, and only
     * once both local user activity and this client's own focus write have gone quiet.
     */
    fun adoptRemoteFocus(
        focus: String?,
        selected: String?,
        detailShowing: Boolean,
        typing: Boolean,
        dictating: Boolean,
        now: Long,
        lastUserActivity: Long,
        lastFocusWrite: Long,
    ): Boolean =
        focus != null && focus != selected && !detailShowing && !typing && !dictating
            && now - lastUserActivity >= ACTIVITY_QUIET_MS
            && now - lastFocusWrite >= OWN_WRITE_QUIET_MS

    /**
     * Typing counts while the last keystroke is recent, or for longer while the
     * text field keeps focus.
     */
    fun typingNow(
        textFocused: Boolean,
        now: Long,
        lastTyping: Long,
    ): Boolean = now - lastTyping < ACTIVITY_QUIET_MS
        || textFocused && now - lastTyping < TYPING_SESSION_MS
}
