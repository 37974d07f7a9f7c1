package net.midevio.sessions.app

/** A key press or release with its modifiers. */
data class KeyInput(
    val key: Key,
    val down: Boolean,
    val repeat: Int,
    val ctrl: Boolean,
    val alt: Boolean,
    val meta: Boolean,
    val shift: Boolean = false,
)
