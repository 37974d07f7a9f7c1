/*
 * Serializable question where only the question text is required; header, options and multiSelect
 * default to empty or false when omitted.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class QuestionItem(
    val question: String,
    val header: String = "",
    val options: List<QuestionOption> = emptyList(),
    val multiSelect: Boolean = false
)
