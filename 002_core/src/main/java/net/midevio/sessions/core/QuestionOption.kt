package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * Decoded input may omit description and image_url, but label is required.
 */
@Serializable
data class QuestionOption(
    val label: String,
    val description: String = "",
    /** Optional image URL; empty when absent. */
    val image_url: String = "",
)
