/*
 * Serializable container pairing question items with plan text; both fields default to empty, so
 * either may be omitted.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class QuestionInput(
    val questions: List<QuestionItem> = emptyList(),
    val plan: String = ""
)
