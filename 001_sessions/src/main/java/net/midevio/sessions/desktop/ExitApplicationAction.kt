package net.midevio.sessions.desktop

import androidx.compose.ui.window.ApplicationScope

/** UI action that exits the full desktop application. */
internal class ExitApplicationAction(private val application: ApplicationScope) : () -> Unit {
    /**
     * Ends the whole application scope, closing every window rather than only the current one.
     */
    operator override fun invoke() {
        application.exitApplication()
    }
}
