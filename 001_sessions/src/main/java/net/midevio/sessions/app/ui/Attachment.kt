package net.midevio.sessions.app.ui

import net.midevio.kit.core.Markdown

/** An attachment: its url plus display info (name, mime type and size). */
data class Attachment(val url: String, val name: String, val mime: String, val size: Long) {
    /** True when this attachment should render as an inline image: an `image/`
     *  mime, or a URL that [Markdown.imageUrl] recognizes as an image. */
    val isImage: Boolean get() = mime.startsWith("image/") || Markdown.imageUrl(url) != null
}
