// Stand-in for the kit's Markdown (net.midevio.kit.core), written from its callers: block splitting and
// image-URL detection for chat messages (app/ui/ChatMedia.kt, app/ui/Attachment.kt), via commonmark.
package net.midevio.kit.core

import org.commonmark.node.Image
import org.commonmark.node.Node
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.Text
import org.commonmark.parser.Parser
import org.commonmark.renderer.text.TextContentRenderer

object Markdown {
    private val parser = Parser.builder().build()
    private val plain = TextContentRenderer.builder().build()
    private val imageExtensions = listOf(".png", ".jpg", ".jpeg", ".gif", ".webp", ".bmp", ".svg", ".heic", ".avif")

    /** The top-level blocks of [text]; a paragraph holding just one image becomes [MdBlock.Image]. */
    fun parseBlocks(text: String): List<MdBlock> {
        val out = mutableListOf<MdBlock>()
        var node = parser.parse(text).firstChild
        while (node != null) {
            out += (node as? Paragraph)?.let(::imageOf) ?: MdBlock.Text(plain.render(node).trim())
            node = node.next
        }
        return out
    }

    /** [url] (trimmed) when it is an http(s) link to an image file, else null. */
    fun imageUrl(url: String): String? {
        val u = url.trim()
        if (!u.startsWith("https://") && !u.startsWith("http://")) return null
        val path = u.substringBefore('#').substringBefore('?').lowercase()
        return u.takeIf { imageExtensions.any { path.endsWith(it) } }
    }

    private fun imageOf(p: Paragraph): MdBlock.Image? {
        val parts = generateSequence(p.firstChild) { it.next }
            .filterNot { it is SoftLineBreak || (it is Text && it.literal.isBlank()) }
            .toList()
        val only: Node = parts.singleOrNull() ?: return null
        return when (only) {
            is Image -> MdBlock.Image(only.destination, textOf(only))
            is Text -> imageUrl(only.literal)?.let { MdBlock.Image(it, "") }
            else -> null
        }
    }

    private fun textOf(node: Node): String =
        generateSequence(node.firstChild) { it.next }
            .joinToString("") { if (it is Text) it.literal else textOf(it) }
}
