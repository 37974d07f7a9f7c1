// Stand-in for the kit's RunningVersion (net.midevio.kit.desktop), written from its callers: desktop/SessionsMac.kt
// (the type of versionReporter) and desktop/DesktopHost.kt (rv.app, rv.version, rv.state, rv.staged, rv.at handed
// to SessionsApi.reportRunningVersion).
package net.midevio.kit.desktop

/**
 * The updater's report: [app] (the config's appId), the running [version], the updater [state]
 * (idle, checking, up-to-date, downloading, ready, failed, unavailable), the [staged] version if
 * any, and when ([at], Unix ms).
 */
data class RunningVersion(
    val app: String,
    val version: String,
    val state: String,
    val staged: String?,
    val at: Long,
)
