// Stand-in for the kit's DesktopPaths (net.midevio.kit.desktop), written from its callers: desktop/Main.kt
// (configure), desktop/DesktopHost.kt, DesktopRecorder.kt, KeepAwake.kt, TouchIdLock.kt, MacHelper.kt,
// MacCrucialRestore.kt and DesktopPlatformCheck.kt (home, scratch, isMac).
package net.midevio.kit.desktop

import java.io.File

/** Where a desktop app keeps its files, and whether it runs on macOS. */
object DesktopPaths {
    @Volatile private var appName = "kit"
    @Volatile private var homeEnvVar: String? = null

    /** True on macOS (from `os.name`). */
    val isMac: Boolean = System.getProperty("os.name").orEmpty().lowercase().startsWith("mac")

    /** Names the app's folders; [homeEnvVar], when set in the environment, overrides [home]. */
    fun configure(appName: String, homeEnvVar: String) {
        this.appName = appName
        this.homeEnvVar = homeEnvVar
    }

    /**
     * The app's data folder, created on first use: the env var given to [configure] when set, else
     * `~/Library/Application Support/<app>` on macOS and `$XDG_DATA_HOME/<app>` (`~/.local/share/<app>`) elsewhere.
     */
    val home: File
        get() {
            val dir = homeEnvVar?.let { System.getenv(it) }?.takeIf { it.isNotBlank() }?.let(::File)
                ?: File(if (isMac) File(userHome, "Library/Application Support") else xdg("XDG_DATA_HOME", ".local/share"), appName)
            dir.mkdirs()
            return dir
        }

    /**
     * Scratch space for short-lived files (recordings before upload …), created on first use:
     * `~/Library/Caches/<app>` on macOS, `$XDG_CACHE_HOME/<app>` (`~/.cache/<app>`) elsewhere.
     */
    val scratch: File
        get() {
            val dir = File(if (isMac) File(userHome, "Library/Caches") else xdg("XDG_CACHE_HOME", ".cache"), appName)
            dir.mkdirs()
            return dir
        }

    private val userHome: File get() = File(System.getProperty("user.home"))

    private fun xdg(env: String, fallback: String): File =
        System.getenv(env)?.takeIf { it.isNotBlank() }?.let(::File) ?: File(userHome, fallback)
}
