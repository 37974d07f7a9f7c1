/*
 * Serializable holder of a token and an optional snapshot string.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * Decoded input may omit snapshot, which then takes its default.
 */
@Serializable
data class TerminalToken(val token: String, val snapshot: String = "")
