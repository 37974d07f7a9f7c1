// Stand-in for the kit's LoginItem (net.midevio.kit.desktop), written from its callers: desktop/SessionsMac.kt
// (`LoginItem(id)`), desktop/MacChrome.kt and desktop/MacSettings.kt (available, isEnabled(), setEnabled(on)).
package net.midevio.kit.desktop

import java.io.File

/**
 * Opening the app at login, as a per-user LaunchAgent `~/Library/LaunchAgents/<id>.plist` that runs
 * `open <the app bundle>` at load. Only on macOS, and only when running from an installed `.app`.
 */
class LoginItem(private val id: String) {
    private val plist: File get() = File(System.getProperty("user.home"), "Library/LaunchAgents/$id.plist")

    /** True on macOS when the running app is an installed `.app` bundle. */
    val available: Boolean get() = DesktopPaths.isMac && bundle() != null

    /** True when the login item's plist is in place. */
    fun isEnabled(): Boolean = available && plist.isFile

    /** Writes or removes the plist; true when that worked. */
    fun setEnabled(on: Boolean): Boolean = runCatching {
        val app = bundle() ?: return false
        if (!DesktopPaths.isMac) return false
        if (!on) return plist.delete() || !plist.exists()
        plist.parentFile.mkdirs()
        plist.writeText(
            """
            <?xml version="1.0" encoding="UTF-8"?>
            <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
            <plist version="1.0">
            <dict>
                <key>Label</key><string>${xml(id)}</string>
                <key>ProgramArguments</key>
                <array><string>/usr/bin/open</string><string>${xml(app.path)}</string></array>
                <key>RunAtLoad</key><true/>
            </dict>
            </plist>
            """.trimIndent() + "\n",
        )
        true
    }.getOrDefault(false)

    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /** The `.app` folder holding the running launcher (jpackage sets `jpackage.app-path`). */
    private fun bundle(): File? =
        generateSequence(System.getProperty("jpackage.app-path")?.let(::File)) { it.parentFile }
            .firstOrNull { it.name.endsWith(".app") }
}
