package net.midevio.sessions.core

/**
 * Incremental renderer. Blocks are memoized by their content (prose flag, lines and
 * styles), so on each render only blocks whose content is new (a cache miss) are
 * rendered again. The output is the same as rendering every block through the
 * functions in [TerminalRender].
 *
 * The cache keeps the blocks from the previous [render]. A block unchanged since
 * then reuses its prior [TermBlock] object. Anything not seen in the latest render
 * is dropped with the old map, so the cache is bounded to the current input's
 * blocks and never accumulates history.
 *
 * Not thread-safe.
 */
class TerminalRenderer(private val palette: TerminalPalette = TerminalPalette.dark) {
    private val hl = TerminalRender.Highlighter(palette)

    /**
     * Data-class equality compares the lists by content, so identical text from a different raw
     * string still hits.
     */
    private data class Key(val prose: Boolean, val lines: List<String>, val styles: List<TerminalRender.LineStyle?>)
    // Blocks from the previous render. The map is replaced, not cleared, on each
    // render, so anything unseen last time is dropped with the old map.
    private var prev = HashMap<Key, TermBlock>()
    /** Blocks actually re-rendered by the latest render() (misses). */
    var lastRendered = 0
        private set

    fun render(raw: String): List<TermBlock> {
        // Gets hits as well as misses, so a block reused this render stays cached for the next
        // one.
        val next = HashMap<Key, TermBlock>()
        var rendered = 0
        val f = TerminalRender.filterStyled(raw, palette)
        val out = ArrayList<TermBlock>()
        for (b in TerminalRender.classifyBlocks(f.lines, f.styles)) {
            val k = Key(b.prose, b.lines, b.styles)
            val block = next[k]                 // same content twice this render → share
                ?: prev[k]?.also { next[k] = it } // unchanged since last render → same object
                ?: run {
                    // Counts misses only.
                    rendered++
                    (if (b.prose) TermBlock.Prose(TerminalRender.renderProse(b.lines, hl, b.styles))
                    else TermBlock.Technical(TerminalRender.renderTechnical(b.lines, hl, b.styles)))
                        .also { next[k] = it }
                }
            out.add(block)
        }
        // Swapped in only after the loop, so every lookup in this render still sees the previous
        // blocks; anything not met this time is dropped here.
        prev = next
        lastRendered = rendered
        return out
    }
}
