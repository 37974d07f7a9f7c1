package net.midevio.sessions.desktop

import java.io.File

import net.midevio.kit.desktop.LoginItem
import net.midevio.kit.desktop.MacUpdater
import net.midevio.kit.desktop.MacUpdaterConfig
import net.midevio.kit.desktop.RunningVersion
import net.midevio.sessions.app.voice.Recorder

/**
 * Desktop (macOS) integration.
 */
object SessionsMac {
    /**
     * Also passed to the updater as appName, so renaming it changes the updater's configuration as
     * well as the display name.
     */
    const val APP_NAME = "SEQ1 Sessions"

    /** Env var that overrides the app home. */
    const val HOME_ENV = "SEQ1_SESSIONS_HOME"

    /** The update appcast feed; SEQ1_UPDATE_FEED points it elsewhere (e.g. a feed on this machine). */
    val FEED = System.getenv("SEQ1_UPDATE_FEED") ?: "https://updates.example/apps/sessions-mac/appcast.xml"

    /** Directory holding the CDS archive (app.jsa). */
    val CDS_DIR = File("/Users/Shared/seq1-sessions")

    /**
     * This identifier string is all that ties the app to its login item; a different string
     * addresses a different item.
     */
    val loginItem = LoginItem("net.midevio.sessions.login")

    /** Receives the running version from the updater. */
    @Volatile
    var versionReporter: (suspend (RunningVersion) -> Unit)? = null

    /** Busy = recording, or work in flight according to QuitGuard. */
    val updater = MacUpdater(
        MacUpdaterConfig(
            appcastUrl = FEED,
            appId = "YOUR_APP_ID",
            ed25519PublicKey = "ga2dzlHJZyyOE/bOEz8M4MbzEoFRMwTzflZkn+zY7HM=",
            appName = APP_NAME,
            cdsArchivePath = File(CDS_DIR, "app.jsa").path,
            isBusy = { Recorder.active.value != null || QuitGuard.reason() != null },
            versionReporter = { v -> versionReporter?.invoke(v) },
        ),
    )
}
