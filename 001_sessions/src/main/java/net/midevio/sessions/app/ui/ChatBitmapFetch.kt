package net.midevio.sessions.app.ui

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.Platform
import okhttp3.Request

/** Fetch chat-attachment bytes off the main thread and decode them, or null on failure. */
internal suspend fun fetchChatBitmap(url: String): ImageBitmap? =
    withContext(Dispatchers.IO) {
        // Any exception, including a decode failure, yields null and leaves the cache untouched.
        val bitmap = runCatching {
            val host = Platform.host
            safeHttp().newCall(Request.Builder().url(url).build()).execute().use { r ->
                // `.use` closes the response, so the body does not leak.
                if (!r.isSuccessful) {
                    return@use null
                }
                val bytes = r.body?.bytes() ?: return@use null
                // The body is already fully read here, so this only stops oversized images from
                // being decoded.
                if (bytes.size > 25_000_000) {
                    return@use null
                }
                host.decodeImage(bytes)
            }
        }.getOrNull() ?: return@withContext null
        // Access order means even reads reorder the map, so writers lock on the cache itself.
        synchronized(imageCache) {
            imageCache[url] = bitmap
        }
        bitmap
    }
