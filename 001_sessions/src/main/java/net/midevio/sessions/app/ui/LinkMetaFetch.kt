package net.midevio.sessions.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.core.LinkMeta
import net.midevio.sessions.core.LinkPreview
import okhttp3.Request

/**
 * Fetch a URL's page off the main thread and parse its metadata with [LinkPreview], or null on failure.
 */
internal suspend fun fetchLinkMeta(url: String): LinkMeta? = withContext(Dispatchers.IO) {
    // Network, I/O and parse errors all become null rather than propagating.
    runCatching {
        val req =
            Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (compatible; ChatSessions/1.0; +https://sessions.example)")
                .header("Accept", "text/html,application/xhtml+xml")
                .build()
        safeHttp().newCall(req).execute().use { r ->
            val type = r.body?.contentType()?.toString() ?: r.header("Content-Type").orEmpty()
            // The body's content type wins, with the header as fallback; non-HTML pages yield
            // null.
            if (!r.isSuccessful || !type.contains("html", ignoreCase = true)) {
                return@use null
            }
            // At most 300,000 bytes are read, so huge pages stay bounded; a character cut at the
            // end decodes as a replacement character.
            val head =
                r.body
                    ?.byteStream()
                    ?.readNBytes(300_000)
                    ?.decodeToString()
                    ?: return@use null
            // Parse against the final (possibly redirected) URL, but key the result by the asked URL.
            LinkPreview.parse(r.request.url.toString(), head)?.copy(url = url)
        }
    }.getOrNull()
}
