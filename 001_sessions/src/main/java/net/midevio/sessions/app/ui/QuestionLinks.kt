package net.midevio.sessions.app.ui

/** A question's text, its preview targets and the per-option text pairs. */
data class QuestionLinks(
    val question: String,
    val targets: List<PreviewTarget>,
    val optionText: Map<String, Pair<String, String>>,
)
