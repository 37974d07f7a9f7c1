/*
 * Serializable pending prompt; defaulted fields may be absent when decoded.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class PendingQuestion(
    val id: String,
    val tool: String = "AskUserQuestion",
    val kind: String = "question",
    val input: QuestionInput = QuestionInput(),
    val created_ms: Long = 0,
) {
    /**
     * Either marker suffices: the default kind with tool ExitPlanMode still counts as a plan.
     */
    val isPlan: Boolean get() = kind == "plan" || tool == "ExitPlanMode"
}
