package net.midevio.sessions.app.ui

/** A link to preview, with the label to show for it. */
data class PreviewTarget(val label: String, val url: String)
