package net.midevio.sessions.app.ui

/** Rendering intent of a line. */
internal enum class Kind { H1, H2, H3, CODE, TEXT }
