package net.midevio.sessions.desktop

internal class DesktopHostSignIn21(private val receiver: DesktopHost) : (String) -> Unit {
    /**
     * The text is handed to the clipboard unchanged.
     */
    override fun invoke(text: String) {
        receiver.copyToClipboard(text)
    }
}
