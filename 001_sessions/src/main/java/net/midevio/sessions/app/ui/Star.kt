package net.midevio.sessions.app.ui

/**
 * Holds fixed values only; every field is read-only after construction.
 */
private class Star(val lane: Float, val phase: Float, val lap: Int, val len: Float, val strong: Float)
