package net.midevio.sessions.desktop

import androidx.compose.ui.window.ApplicationScope

/** Action that exits the full desktop application. */
internal class ExitApplicationTrayAction(private val application: ApplicationScope) : () -> Unit {
    operator override fun invoke() {
        // Ends the whole application scope, closing every window rather than only the current one.
        application.exitApplication()
    }
}
