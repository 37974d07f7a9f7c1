package net.midevio.sessions.app.ui

/** An area: a code plus its display label. */
data class Area(val code: String, val label: String)
