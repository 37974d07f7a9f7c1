package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/** Minimal account-status shape. */
@Serializable
data class AccountSummary(
    val email: String? = null,
    val isCurrent: Boolean = false,
)
