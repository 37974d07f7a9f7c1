package net.midevio.sessions.core

/**
 * Answer shape: the picked option labels plus an optional free-text answer.
 */
data class QuestionPick(
    val labels: List<String> = emptyList(),
    val other: String? = null,
)
