// Stand-in for the kit's MacUpdaterConfig (net.midevio.kit.desktop), written from its caller:
// desktop/SessionsMac.kt (every field, by name).
package net.midevio.kit.desktop

/**
 * What [MacUpdater] works with: the Sparkle-style [appcastUrl] feed, the [appId] it reports as, the
 * base64 Ed25519 public key the downloads must be signed with, the app's [appName] (the installed
 * bundle's name and the feed requests' user agent), the CDS archive to drop when a new build is
 * installed, [isBusy] (no automatic install while true) and where the running version is reported.
 */
data class MacUpdaterConfig(
    val appcastUrl: String,
    val appId: String,
    val ed25519PublicKey: String,
    val appName: String,
    val cdsArchivePath: String,
    val isBusy: () -> Boolean,
    val versionReporter: suspend (RunningVersion) -> Unit,
)
