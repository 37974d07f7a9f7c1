package net.midevio.sessions.core

/** Metadata scraped from a URL for the preview card. */
data class LinkMeta(
    val url: String,
    val host: String,           // "github.com"
    val title: String,
    val description: String?,
    val image: String?,         // absolute image URL
)
