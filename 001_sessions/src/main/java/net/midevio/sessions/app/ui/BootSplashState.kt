package net.midevio.sessions.app.ui

/** Whether the boot splash has already played in this process. */
internal object BootSplashState {
    /**
     * Volatile, so a write from any thread is seen by later reads.
     */
    @Volatile var played: Boolean = false
}
