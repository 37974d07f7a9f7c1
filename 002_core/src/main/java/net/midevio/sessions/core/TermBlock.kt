package net.midevio.sessions.core

/**
 * One rendering block: either a run of prose items ([Prose]) or a run of
 * technical lines ([Technical]).
 */
sealed interface TermBlock {

    /** A block of prose items. */
    data class Prose(val items: List<ProseItem>) : TermBlock

    /** A block of technical render lines. */
    data class Technical(val lines: List<TermLine>) : TermBlock
}
