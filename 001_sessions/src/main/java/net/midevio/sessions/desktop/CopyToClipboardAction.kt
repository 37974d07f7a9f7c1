/*
 * Adapts host.copyToClipboard into a plain (String) -> Unit function value.
 */
package net.midevio.sessions.desktop

internal class CopyToClipboardAction(private val host: DesktopHost) : (String) -> Unit {
    override fun invoke(text: String) {
        host.copyToClipboard(text)
    }
}
