package net.midevio.sessions.app.ui

import net.midevio.sessions.core.Span

/** One segment of a line. */
internal sealed interface LineSeg {
    /** A run of block cells. */
    class Grid(val cells: List<BlockCell>) : LineSeg

    /** A run of text spans. */
    class Text(val spans: List<Span>) : LineSeg
}
