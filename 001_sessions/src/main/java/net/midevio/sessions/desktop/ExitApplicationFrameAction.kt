package net.midevio.sessions.desktop

import androidx.compose.ui.window.ApplicationScope

/** Action that exits the full desktop application. */
internal class ExitApplicationFrameAction(private val application: ApplicationScope) : () -> Unit {
    operator override fun invoke() {
        // Passed to the E2E driver so it can end the whole application scope, closing every
        // window.
        application.exitApplication()
    }
}
