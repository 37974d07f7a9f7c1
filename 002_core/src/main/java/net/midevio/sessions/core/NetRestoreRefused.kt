package net.midevio.sessions.core

/** A refused request: the HTTP status plus its message. */
class NetRestoreRefused(val status: Int, message: String) : Exception(message)
