package net.midevio.sessions.app.ui

/**
 * App-wide counter of focused text fields. The count never drops below zero.
 */
object TextFocus {
    private var focused = 0

    val inTextField: Boolean get() = synchronized(this) { focused > 0 }

    /**
     * Surplus decrements are dropped: at 1, change(-3) gives 0, not -2.
     */
    internal fun change(delta: Int) =
        synchronized(this) { focused = (focused + delta).coerceAtLeast(0) }
}
