package net.midevio.sessions.core

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Link previews: decides which URLs a preview may be made for and pulls Open Graph /
 * Twitter-card metadata out of a page's HTML.
 *
 *  * URL scope: https/http only, and never anything on the media host nor obvious
 *    local/private hosts (localhost, RFC-1918, link-local).
 *  * Only the first 200 000 characters are searched when the page has no `</head>`.
 */
object LinkPreview {

    // ---- URL scope ---------------------------------------------------------

    private val PRIVATE_HOST = Regex(
        "^(localhost|.*\\.local|.*\\.internal|127\\..*|10\\..*|192\\.168\\..*" +
            "|172\\.(1[6-9]|2\\d|3[01])\\..*|169\\.254\\..*|\\[.*]|0\\.0\\.0\\.0)$"
    )

    /** True for URLs a preview may be fetched for. */
    fun previewable(url: String): Boolean {
        val m = Regex("""^https?://(?:[^/?#]*@)?(\[[^\]/?#]*]|[^/:?#]+)""", RegexOption.IGNORE_CASE).find(url) ?: return false
        val host = m.groupValues[1].lowercase().trimEnd('.')
        if (host == "media.host.example") return false
        if (PRIVATE_HOST.matches(host)) return false
        val v4 = ipv4Of(host)
        if (v4 != null && isPrivateV4(v4)) return false
        return true
    }

    private val IPV4_PART = Regex("""0x[0-9a-f]*|[0-9]+""")

    /**
     * Numeric value of [host] when it is an IPv4 literal in any of the forms resolvers
     * accept (dotted with 1–4 parts, decimal, octal with a leading 0, or hex with 0x).
     */
    private fun ipv4Of(host: String): Long? {
        val parts = host.split('.')
        if (parts.size > 4) return null
        val nums = parts.map { p ->
            if (!IPV4_PART.matches(p)) return null
            when {
                p.startsWith("0x") -> if (p.length == 2) 0L else p.substring(2).toLongOrNull(16)
                p.length > 1 && p.startsWith("0") -> p.substring(1).toLongOrNull(8)
                else -> p.toLongOrNull()
            } ?: return null
        }
        var value = 0L
        for (i in 0 until nums.size - 1) {
            if (nums[i] > 255) return null
            value = value or (nums[i] shl (24 - 8 * i))
        }
        val last = nums.last()
        if (last > (1L shl (8 * (5 - nums.size))) - 1) return null
        return value or last
    }

    private fun isPrivateV4(v: Long): Boolean {
        val a = (v shr 24) and 0xff
        val b = (v shr 16) and 0xff
        return a == 0L || a == 10L || a == 127L ||
            (a == 169L && b == 254L) ||
            (a == 172L && b in 16L..31L) ||
            (a == 192L && b == 168L)
    }

    /** Host of [url] without a leading "www." ("github.com"), or [url] itself when no host is found. */
    fun hostOf(url: String): String =
        Regex("""^https?://([^/:?#]+)""", RegexOption.IGNORE_CASE).find(url)
            ?.groupValues?.get(1)?.removePrefix("www.") ?: url

    // ---- HTML → metadata ---------------------------------------------------

    private val META = Regex("""<meta\s+([^>]*?)/?>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val ATTR = Regex("""([a-zA-Z:_-]+)\s*=\s*(?:"([^"]*)"|'([^']*)')""")

    /**
     * Pull OG/twitter/meta fields from [html] fetched at [url].
     * Returns null when there is no usable title.
     */
    fun parse(url: String, html: String): LinkMeta? {
        val head = html.substringBefore("</head>", html.take(200_000))
        val og = HashMap<String, String>()
        for (m in META.findAll(head)) {
            val attrs = ATTR.findAll(m.groupValues[1]).associate {
                it.groupValues[1].lowercase() to it.groupValues[2].ifEmpty { it.groupValues[3] }
            }
            val key = (attrs["property"] ?: attrs["name"])?.lowercase() ?: continue
            val content = attrs["content"] ?: continue
            og.putIfAbsent(key, content)
        }
        val rawTitle = og["og:title"] ?: og["twitter:title"]
            ?: Regex("""<title[^>]*>(.*?)</title>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
                .find(head)?.groupValues?.get(1)
            ?: return null
        val title = clean(rawTitle).ifEmpty { return null }
        val desc = (og["og:description"] ?: og["twitter:description"] ?: og["description"])?.let { clean(it).ifEmpty { null } }
        val image = (og["og:image"] ?: og["og:image:url"] ?: og["twitter:image"])
            ?.let { absolute(url, clean(it)) }
        return LinkMeta(url, hostOf(url), title, desc, image)
    }

    /** Resolve a possibly-relative OG image against the page URL. */
    private fun absolute(pageUrl: String, ref: String): String = when {
        ref.startsWith("https://") || ref.startsWith("http://") -> ref
        ref.startsWith("//") -> "https:$ref"
        ref.startsWith("/") -> Regex("""^https?://[^/]+""").find(pageUrl)?.value.orEmpty() + ref
        else -> (if (Regex("""^https?://[^/]*$""", RegexOption.IGNORE_CASE).matches(pageUrl)) pageUrl
            else pageUrl.substringBeforeLast('/')) + "/" + ref
    }

    private val ENTITIES = mapOf(
        "&amp;" to "&", "&lt;" to "<", "&gt;" to ">", "&quot;" to "\"",
        "&#39;" to "'", "&#x27;" to "'", "&apos;" to "'", "&nbsp;" to " ",
    )

    /** Collapse whitespace + decode the handful of entities OG tags actually use. */
    private fun clean(s: String): String {
        var out = s.trim().replace(Regex("""\s+"""), " ")
        for ((k, v) in ENTITIES) if (k != "&amp;") out = out.replace(k, v)
        out = Regex("""&#(\d+);""").replace(out) {
            it.groupValues[1].toIntOrNull()?.takeIf(Character::isValidCodePoint)
                ?.let { c -> String(Character.toChars(c)) } ?: it.value
        }
        out = out.replace("&amp;", "&")
        return out.trim()
    }
}
