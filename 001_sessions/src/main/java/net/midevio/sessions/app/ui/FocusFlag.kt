package net.midevio.sessions.app.ui

/** Shared mutable on/off flag. */
internal class FocusFlag { var on: Boolean = false }
