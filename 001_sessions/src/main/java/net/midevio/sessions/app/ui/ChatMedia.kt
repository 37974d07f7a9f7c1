/*
 * Renders chat media in Compose: inline images, picture thumbnails, a full-screen image dialog,
 * file cards, staged attachment chips and link preview cards. Bitmaps come through
 * rememberChatBitmap, which starts from the shared imageCache and fetches asynchronously only when
 * nothing is cached and fetching is allowed. Link metadata follows the same pattern through
 * metaCache, which also records URLs that yielded no preview. mayAutoFetch decides whether a URL
 * may be fetched without a tap; if it may not, an image shows as a plain link and a preview card
 * is not drawn. Taps either open ImageViewer or hand the URL to Platform.host.openUrl.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.midevio.kit.core.Markdown
import net.midevio.kit.core.MdBlock
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.pulseAlpha
import net.midevio.sessions.app.Platform
import net.midevio.sessions.core.LinkMeta
import net.midevio.sessions.core.LinkPreview
import net.midevio.sessions.core.PublicOnly

import okhttp3.OkHttpClient

/**
 * Null until the first safeHttp call, then reused by every later call.
 */
private var guardedClient: OkHttpClient? = null
/**
 * Monitor for safeHttp's lazy creation of guardedClient.
 */
private val imageCacheLock = Any()

/** Link metadata by URL, least recently used dropped past 100; holds NoPreview where no preview exists. */
private val metaCache = object : LinkedHashMap<String, Any>(16, 0.75f, true) {
    // With access order on, even a get moves the entry to the end, so reads change the map; that
    // is why every read below is also synchronized.
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Any>): Boolean = size > 100
}

/** The host's HTTP client wrapped by PublicOnly, created once on first use. */
internal fun safeHttp(): OkHttpClient = synchronized(imageCacheLock) {
    // The whole check-and-create runs under the lock, so concurrent first callers still end up
    // with one wrapped client.
    guardedClient ?: PublicOnly.wrap(Platform.host.http).also { guardedClient = it }
}

/** Auto-fetch is allowed when [fromKyle] is set or the URL is on the media host. */
fun mayAutoFetch(url: String, fromKyle: Boolean): Boolean =
    fromKyle || LinkPreview.hostOf(url).equals("media.app.example", ignoreCase = true)

/**
 * Returns null while loading, when fetching is not allowed and nothing is cached, or when the
 * fetch yields null.
 */
@Composable
fun rememberChatBitmap(url: String, allowed: Boolean = true): ImageBitmap? {
    // Reads under the imageCache monitor, so a bitmap already in the cache shows on the first
    // frame with no fetch.
    val cached = synchronized(imageCache) { imageCache[url] }
    // The producer restarts when url or the cached value changes; allowed is not a key.
    return produceState(cached, url) {
        // Fetches only when the cache missed, so cached URLs never hit the network here.
        if (value == null && allowed) value = fetchChatBitmap(url)
    }.value
}

/** Whether a message is nothing but image blocks. */
fun isMediaOnly(text: String): Boolean {
    // Empty text parses to no blocks, which the isNotEmpty check turns into false.
    val blocks = Markdown.parseBlocks(text)
    // One image plus a paragraph gives false; two images and nothing else give true.
    return blocks.isNotEmpty() && blocks.all { it is MdBlock.Image }
}

/**
 * When no bitmap is available, the URL is shown as an underlined tappable link instead.
 */
@Composable
fun ChatImage(url: String, body: TextStyle, autoFetch: Boolean) {
    val img = rememberChatBitmap(url, mayAutoFetch(url, autoFetch))
    var viewing by remember { mutableStateOf(false) }
    if (img == null) {
        Text(buildAnnotatedString {
            withLink(LinkAnnotation.Url(url)) {
                withStyle(SpanStyle(color = Seq1.teal, textDecoration = TextDecoration.Underline)) { append(url) }
            }
        }, style = body)
        return
    }
    BoxWithConstraints {
        // The coerceAtLeast(1) keeps a zero-height bitmap from causing a division by zero.
        val ratio = img.width.toFloat() / img.height.coerceAtLeast(1)
        val maxH = 420.dp
        // Width is capped at 420dp and height follows the ratio: an 800×400 image (ratio 2) in a
        // 360dp column becomes 360×180dp.
        var w = maxWidth.coerceAtMost(420.dp)
        var h = w / ratio
        // Tall images are capped by height instead: 400×1000 (ratio 0.4) in a 420dp column would
        // be 1050dp tall, so it becomes 420dp tall and 168dp wide.
        if (h > maxH) { h = maxH; w = h * ratio }
        Image(img, contentDescription = "Attached image",
            Modifier.size(w, h).clip(RoundedCornerShape(8.dp))
                .clickable(onClickLabel = "Open image", role = Role.Button) { viewing = true },
            contentScale = ContentScale.Fit)
    }
    // The dialog sits outside the measured box; closing it resets viewing so it can open again.
    if (viewing) ImageViewer(url, img) { viewing = false }
}

/** A small thumbnail of a picture; tapping it opens the full image once it has loaded. */
@Composable
fun OptionPicture(url: String, label: String) {
    // With fromKyle false, only media-host URLs pass, so other URLs render nothing at all.
    if (!mayAutoFetch(url, fromKyle = false)) return
    // The default allowed = true is used because the host check above has already passed.
    val img = rememberChatBitmap(url)
    var viewing by remember { mutableStateOf(false) }
    // The click is enabled only once the bitmap exists, so the viewer never opens on an empty
    // thumbnail.
    Box(
        Modifier.size(54.dp, 72.dp).clip(RoundedCornerShape(6.dp))
            .background(Seq1.display(0.06f)).border(1.dp, Seq1.display(0.15f), RoundedCornerShape(6.dp))
            .clickable(enabled = img != null, onClickLabel = "Show $label full screen", role = Role.Image) { viewing = true },
        contentAlignment = Alignment.Center,
    ) {
        if (img != null) {
            Image(img, contentDescription = "Picture of $label", Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop, alignment = Alignment.TopCenter)
        }
    }
    // The null check gives ImageViewer a non-null bitmap.
    if (viewing && img != null) ImageViewer(url, img) { viewing = false }
}

/** A full-screen view of the image over a dark scrim; a tap closes it, and OPEN opens the URL. */
@Composable
fun ImageViewer(url: String, bmp: ImageBitmap, onClose: () -> Unit) {
    // Turning off the platform default width lets the dialog content fill the whole screen.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The scrim and everything on it, the image included, close the viewer when tapped.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.92f)).clickable(onClick = onClose),
            contentAlignment = Alignment.Center) {
            Image(bmp, contentDescription = "Image", Modifier.fillMaxSize().padding(12.dp), contentScale = ContentScale.Fit)
            // OPEN has its own clickable, which takes the tap, so opening the URL leaves the
            // viewer showing.
            Text("OPEN", Modifier.align(Alignment.TopEnd).padding(16.dp)
                .clip(RoundedCornerShape(4.dp)).clickable { Platform.host.openUrl(url) }
                .padding(horizontal = 8.dp, vertical = 6.dp),
                color = Seq1.display(0.7f), style = mono(10, tracking = Track.widest))
        }
    }
}

/** A card naming a file attachment; tapping it opens the URL. */
@Composable
fun ChatFileCard(url: String, ext: String, label: String?, body: TextStyle, muted: Color) {
    // With label null and ext "pdf", the card reads "PDF file" over "Tap to open"; with label
    // "Report" it reads "Report" over "PDF · tap to open".
    Row(
        Modifier.clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(alpha = 0.18f))
            .clickable(onClickLabel = "Open file", role = Role.Button) { Platform.host.openUrl(url) }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Decorative icon with no description, since the text beside it names the file.
        Icon(Ic.attach, contentDescription = null, modifier = Modifier.size(20.dp), tint = Seq1.teal)
        Column {
            Text(label ?: "${ext.uppercase()} file", style = body, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(if (label != null) "${ext.uppercase()} · tap to open" else "Tap to open", color = muted,
                style = body.copy(fontSize = body.fontSize * 0.85f))
        }
    }
}

/** The staged attachment chips, each showing its image or an attachment icon with a remove button,
 *  plus a pulsing placeholder chip while an upload is running. */
@Composable
fun StagedAttachments(staged: SnapshotStateList<Attachment>, uploading: Boolean) {
    // Renders nothing when there are no attachments and no upload is running.
    if (staged.isEmpty() && !uploading) return
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(start = 10.dp, top = 8.dp, end = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Iterates a copy of the list; a remove button changes staged, which recomposes the row.
        for (att in staged.toList()) {
            Box(Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)).background(Seq1.display(0.08f)),
                contentAlignment = Alignment.TopStart) {
                // Only image attachments are fetched; any other kind shows the attach icon.
                val img = if (att.isImage) rememberChatBitmap(att.url) else null
                if (img != null) Image(img, contentDescription = "Attachment", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                else Icon(Ic.attach, contentDescription = "Attachment", modifier = Modifier.align(Alignment.Center).size(22.dp), tint = Seq1.display(0.5f))
                // The remove button removes the first element of staged that equals this
                // attachment.
                Box(Modifier.align(Alignment.TopEnd).padding(3.dp).size(18.dp).background(Color.Black.copy(alpha = 0.6f), CircleShape)
                    .clickable(onClickLabel = "Remove attachment", role = Role.Button) { staged.remove(att) },
                    contentAlignment = Alignment.Center) {
                    Icon(Ic.x, contentDescription = "Remove", modifier = Modifier.size(11.dp), tint = Color.White)
                }
            }
        }
        // A pulsing placeholder chip while an upload is in progress.
        if (uploading) {
            Box(
                Modifier.size(64.dp).clip(RoundedCornerShape(10.dp))
                    .border(1.dp, Seq1.display(0.15f), RoundedCornerShape(10.dp))
                    .alpha(pulseAlpha(1000, 0.4f)),
            )
        }
    }
}

// ---- link preview ----

/** The link's preview metadata, or null while unknown or unavailable. A fetch that finds nothing is
 *  cached as NoPreview, so it is not tried again. */
@Composable
fun rememberLinkMeta(url: String, allowed: Boolean = true): LinkMeta? {
    // The safe cast turns a NoPreview entry into null, so the initial value is only ever real
    // metadata or null.
    val cached = synchronized(metaCache) { metaCache[url] as? LinkMeta }
    return produceState<LinkMeta?>(cached, url) {
        // Stops when fetching is disallowed or metadata is already cached.
        if (!allowed || value != null) return@produceState
        // Identity check against the NoPreview marker, so a URL already found to have no preview
        // is not fetched again.
        if (synchronized(metaCache) { metaCache[url] } === NoPreview) return@produceState
        // Unpreviewable URLs are not cached, so this check runs again on each restart.
        if (!LinkPreview.previewable(url)) return@produceState
        // The network fetch runs on the IO dispatcher, away from the composition thread.
        val got = withContext(Dispatchers.IO) { fetchLinkMeta(url) }
        // Caches both outcomes, a null result as NoPreview, before updating the state.
        synchronized(metaCache) { metaCache[url] = got ?: NoPreview }
        value = got
    }.value
}

/** A card previewing a link's image, title, description and host; tapping it opens the link. */
@Composable
fun LinkPreviewCard(url: String, body: TextStyle, muted: Color, autoFetch: Boolean) {
    // The whole card is absent until metadata arrives, and stays absent when there is none.
    val meta = rememberLinkMeta(url, autoFetch) ?: return
    // The preview image is always allowed, since metadata exists here only if its own fetch was
    // allowed.
    val img = meta.image?.let { rememberChatBitmap(it, allowed = true) }
    Column(
        Modifier.widthIn(max = 360.dp).clip(RoundedCornerShape(8.dp))
            .background(Color.Black.copy(alpha = 0.18f))
            .clickable(onClickLabel = "Open link", role = Role.Button) { Platform.host.openUrl(url) },
    ) {
        if (img != null) {
            // A 1.91 width-to-height ratio: at the 360dp maximum width the image is about 188dp
            // tall.
            Image(img, contentDescription = null, Modifier.fillMaxWidth().aspectRatio(1.91f),
                contentScale = ContentScale.Crop)
        }
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(meta.title, style = body.copy(fontWeight = FontWeight.Bold),
                maxLines = 3, overflow = TextOverflow.Ellipsis)
            // The description line is left out when the metadata has none.
            meta.description?.let {
                Text(it, color = muted, maxLines = 3, overflow = TextOverflow.Ellipsis,
                    style = body.copy(fontSize = body.fontSize * 0.9f))
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                Icon(Ic.link, contentDescription = null, modifier = Modifier.size(12.dp), tint = muted)
                Text(meta.host, color = muted, style = body.copy(fontSize = body.fontSize * 0.85f), maxLines = 1)
            }
        }
    }
}
