package net.midevio.sessions.core

/** Login details for reaching the server during a rescue. */
data class RescueLogin(
    val host: String,
    val port: Int,
    val user: String,
    val password: String,
    val next: String,
)
