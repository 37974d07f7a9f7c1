package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * Input without a label still decodes, because label defaults to null.
 */
@Serializable
public data class PrincipalChat(
    /** Chat key. */
    val name: String,
    /** Optional human-readable label. */
    val label: String? = null,
)
