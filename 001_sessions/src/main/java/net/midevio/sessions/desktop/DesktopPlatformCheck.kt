/*
 * isMac follows DesktopPaths.isMac unless override is set to non-null.
 */
package net.midevio.sessions.desktop

import net.midevio.kit.desktop.DesktopPaths

object DesktopPlatformCheck {
    var override: Boolean? = null

    val isMac: Boolean get() = override ?: DesktopPaths.isMac
}
