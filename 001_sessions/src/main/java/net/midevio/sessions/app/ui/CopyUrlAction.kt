package net.midevio.sessions.app.ui

/** Copies the given URL to the clipboard. */
private fun copyUrlToClipboard(url: String) {
    // The URL is passed through unchanged, with no trimming or validation.
    copyToClipboard(url)
}
