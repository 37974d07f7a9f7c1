package net.midevio.sessions.app.ui

/**
 * Marks a URL whose page has no link preview (ChatMedia's metadata cache).
 */
internal object NoPreview
