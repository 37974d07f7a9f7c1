package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * One model's gate state. `exhausted_until` is null when absent.
 */
@Serializable
data class GatedModel(
    val model: String = "",
    val exhausted_until: String? = null,
)
