/*
 * Waits for the first composed frame and logs the milliseconds elapsed since the supplied start
 * time. In E2E mode it then passes the window scope, window state, options and both timestamps to
 * E2eDriver, along with an action that exits the application.
 */
package net.midevio.sessions.desktop

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState

/**
 * Coroutine action that records first-frame timing and optionally starts the E2E driver.
 */
internal class FirstFrameLogger(
    private val host: DesktopHost,
    private val start: Long,
    private val e2e: Boolean,
    private val windowScope: FrameWindowScope,
    private val state: WindowState,
    private val opt: Map<String, String>,
    private val application: ApplicationScope

) {
    suspend operator fun invoke() {
        // Suspends until the next frame is produced, so the timestamp below is taken after the
        // first frame.
        withFrameNanos { }
        val now = System.currentTimeMillis()
        // Example: start 1000 and now 1850 log ms_since_jvm_start=850.
        host.log("SEQ1-FIRST-FRAME", "ms_since_jvm_start=${now - start}")
        if (e2e) {
            E2eDriver.run(
                host,
                windowScope,
                state,
                opt,
                start,
                now,
                ExitApplicationFrameAction(application)
            )
        }
    }
}
