package net.midevio.sessions.app.ui

import net.midevio.sessions.core.LinkPreview
import net.midevio.sessions.core.QuestionOption

/**
 * A question's links, pulled out of its text and options into preview
 * targets. A markdown link's own label names it; bare URLs get a name
 * from their line or their path.
 */
internal object PreviewLinks {
    /** `[label](https://…)` — full markdown links, so their URL never leaks
     *  onto a message text line as a dangling `(https://…)`. */
    private val MD_LINK = Regex("""\[([^\]\n]{1,80})]\((https?://[^)\s]+)\)""")
    private const val EDGE = " \t:–—-·•*>|"
    /**
     * A leftover text line at most this long names the line's lone bare
     * URL rather than staying as message text.
     * Longer leftovers stay as message text.
     */
    private const val SHORT_LINE = 60

    /** Links unwrapped, bare URLs dropped, edge punctuation trimmed. */
    private fun strip(text: String): String =
        Linkify.split(MD_LINK.replace(text) { it.groupValues[1] })
            .filterNot { it.second }.joinToString("") { it.first }.trim { it in EDGE }

    /** The URL's own naming (`…/trip-itinerary/` -> `trip itinerary`),
     *  falling back to its host. */
    fun slug(url: String): String =
        url.substringAfter("://").substringBefore('#').substringBefore('?')
            .split('/').drop(1).filter { it.isNotBlank() && !it.startsWith("index.") }
            .lastOrNull()
            ?.substringBeforeLast('.')
            ?.replace('-', ' ')
            ?.replace('_', ' ')
            ?.takeIf { it.isNotBlank() }
        ?: LinkPreview.hostOf(url)

    fun of(question: String, options: List<QuestionOption>): QuestionLinks {
        val found = linkedMapOf<String, PreviewTarget>()
        val kept = mutableListOf<String>()
        fun addTarget(label: String, url: String) {
            // The first label recorded for a URL wins; later repeats of it, from the question or
            // options, never rename it.
            found.putIfAbsent(url, PreviewTarget(label.trim().ifBlank { slug(url) }, url))
        }
        question.lines().forEach { line ->
            val mdLinks = MD_LINK.findAll(line).toList()
            // Markdown links are blanked out first so their URLs are not counted a second time as
            // bare URLs.
            val bareUrls = Linkify.split(MD_LINK.replace(line, " "))
                .filter { it.second }.map { it.first }
            if (mdLinks.isEmpty() && bareUrls.isEmpty()) {
                kept += line
                return@forEach
            }
            val leftover = strip(line)
            mdLinks.forEach { addTarget(it.groupValues[1], it.groupValues[2]) }
            // A bare URL inherits the line's remaining words as its name —
            // a lone neighbor on a short line (`  -> /path`) only (two
            // leftover labels on one line name no single URL), and never
            // a duplicate of the label inline link parsing already shows.
            val named = mdLinks.isEmpty() && bareUrls.size == 1 && leftover.length <= SHORT_LINE
            bareUrls.forEach {
                addTarget(
                    if (named) leftover else "",
                    it,
                )
            }
            // A leftover that served as a name is dropped from the text; other words beside the
            // links, and any longer leftover, stay as message text.
            if (leftover.length > SHORT_LINE || (!named && strip(MD_LINK.replace(line, " ")).isNotBlank())) kept += leftover
        }
        val optionText = options.associate { o ->
            val urls = (Linkify.split(o.label) + Linkify.split(o.description))
                .filter { it.second }.map { it.first } +
                MD_LINK.findAll("${o.label}\n${o.description}").map { it.groupValues[2] }
            // The label's readable words name the option; a bare-URL label
            // takes its slug.
            val name = strip(o.label).ifBlank { slug(urls.firstOrNull().orEmpty()) }
            // Each distinct URL from an option's label and description gets the option's name.
            urls.distinct().forEach { addTarget(name, it) }
            // associate keys by label, so when two options share a label the later one wins.
            o.label to (name to strip(o.description))
        }
        val stripped = kept.joinToString("\n")
            .replace(Regex("\n{3,}"), "\n\n").trim()
        return QuestionLinks(stripped, found.values.toList(), optionText)
    }
}
