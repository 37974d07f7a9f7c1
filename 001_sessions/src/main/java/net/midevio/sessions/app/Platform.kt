package net.midevio.sessions.app

import net.midevio.kit.ui.Kit

/** Process-wide access to the installed {@link AppHost}. */
object Platform {
    /**
     * Volatile, so a host installed on one thread is visible to readers on others.
     */
    @Volatile
    private var current: AppHost? = null

    /** Throws if {@link #install} hasn't run. */
    val host: AppHost
        get() = checkNotNull(current) { "Platform.install() not called" }

    fun install(host: AppHost) {
        current = host
        // The same host also backs kit:ui.
        Kit.install(host)
    }
}
