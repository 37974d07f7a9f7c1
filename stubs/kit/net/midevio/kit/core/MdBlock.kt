// Stand-in for the kit's MdBlock (net.midevio.kit.core), written from its callers: one top-level block of a
// chat message as Markdown.parseBlocks splits it (app/ui/ChatMedia.kt checks `is MdBlock.Image`).
package net.midevio.kit.core

/** A top-level Markdown block. */
sealed class MdBlock {
    /** A block that is only an image: `![alt](url)` or a bare image URL. */
    data class Image(val url: String, val alt: String) : MdBlock()

    /** Any other block, as plain text. */
    data class Text(val text: String) : MdBlock()
}
