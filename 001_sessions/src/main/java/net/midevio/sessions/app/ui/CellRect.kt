package net.midevio.sessions.app.ui

/** A rectangle inside one cell, given by its corner coordinates. */
internal class CellRect(
    val x0: Float, val y0: Float, val x1: Float, val y1: Float,
    /** Per-rect multiplier on the fill. */
    val alpha: Float = 1f,
)
