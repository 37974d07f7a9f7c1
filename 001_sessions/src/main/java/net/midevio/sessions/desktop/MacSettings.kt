/*
 * Builds the Mac's list of switchable settings, each an AppSetting that pairs a read lambda with
 * an apply lambda. The on flow is seeded once from read, and set stores whatever apply returns
 * rather than the requested value.
 */
package net.midevio.sessions.desktop

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import net.midevio.sessions.app.AppSetting

// The Mac's settings catalog. Each entry reports reality: an action that could
// not take effect returns the unchanged value, so the switch never lies.
object MacSettings {

    /**
     * Each call builds fresh objects that read their state again, so two calls give independent
     * flows.
     */
    fun all(): List<AppSetting> = listOf(
        switch(
            "Open at login",
            "Start SEQ1 Sessions when you log in to this Mac",
            available = SessionsMac.loginItem.available,
            read = { SessionsMac.loginItem.isEnabled() },
            apply = {
                if (SessionsMac.loginItem.setEnabled(it)) SessionsMac.loginItem.isEnabled()
                else SessionsMac.loginItem.isEnabled()
            },
        ),
        switch(
            "Check for updates automatically",
            "Look for a new build in the background and stage it",
            available = true,
            read = { SessionsMac.updater.autoCheck() },
            apply = { SessionsMac.updater.setAutoCheck(it); it },
        ),
        switch(
            "Lock with Touch ID",
            "Touch ID only, never your password; no lock while Touch ID is unavailable",
            available = true,
            read = { TouchIdLock.enabled() },
            apply = { TouchIdLock.setEnabled(it); TouchIdLock.enabled() },
        ),
    )

    private fun switch(
        label: String,
        description: String,
        available: Boolean,
        read: () -> Boolean,
        apply: (Boolean) -> Boolean,
    ): AppSetting = object : AppSetting {
        // read() runs only at creation; later outside changes show up only after set or a new
        // all().
        private val _on = MutableStateFlow(read())
        override val label = label
        override val description = description
        override val available = available
        override val on: StateFlow<Boolean> = _on
        // If set(true) gets false back from apply, on stays false, and an equal value emits
        // nothing.
        override fun set(value: Boolean) { _on.value = apply(value) }
    }
}
