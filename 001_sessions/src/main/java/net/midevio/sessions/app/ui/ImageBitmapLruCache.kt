package net.midevio.sessions.app.ui

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Access-ordered LRU for decoded chat bitmaps: fetches go through [fetchChatBitmap] → [imageCache].
 * At most 40 bitmaps are retained; the least recently used is evicted first.
 */
internal class ImageBitmapLruCache : LinkedHashMap<String, ImageBitmap>(16, 0.75f, true) {
    /**
     * Called after every insert; returning true drops the least recently accessed entry, so size
     * never exceeds 40.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>): Boolean = size > 40
}

/** Process-wide bitmap cache keyed by URL. */
internal val imageCache = ImageBitmapLruCache()
