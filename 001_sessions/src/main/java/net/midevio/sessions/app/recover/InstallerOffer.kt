package net.midevio.sessions.app.recover

import java.io.File

import net.midevio.sessions.app.AppHost

/** Single entry point for the installer offer. */
internal object InstallerOffer {

    /** Set by [install]. */
    @Volatile
    var offerer: InstallerOfferer? = null
        private set

    /**
     * Turn the offer on for [host]'s app if it has installer volumes, and
     * start it. Returns the already running offerer if there is one.
     */
    fun install(host: AppHost): InstallerOfferer? {
        // A repeat call returns the running offerer without starting a second one.
        offerer?.let { return it }
        // Without installer volumes nothing is created and offerer stays null.
        val volumes = host.installerVolumes ?: return null

        // Downloads are kept under this app's storage dir.
        val cache = File(host.storageDir, "installers")
        return InstallerOfferer(
            host = volumes,
            scope = host.appScope,
            prefs = host.prefs("installer-offer"),
            cache = cache,
            prepare = { offered: File -> InstallerCopy.prepare(host.http, offered) },
            notify = host::notify,
        ).also {
            // The offerer is published before start runs, so it is visible while starting.
            offerer = it
            it.start()
        }
    }
}
