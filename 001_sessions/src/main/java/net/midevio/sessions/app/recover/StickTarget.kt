package net.midevio.sessions.app.recover

/** A removable drive the platform exposes. `id` is whatever the platform addresses it by. */
data class StickTarget(
    val id: String,
    val name: String,
    val bytes: Long,
    val needsAccess: Boolean = false,
)
