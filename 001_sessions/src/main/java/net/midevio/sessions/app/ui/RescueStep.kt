/*
 * A rescue step is busy or failed, each with a line, or idle.
 */
package net.midevio.sessions.app.ui

sealed interface RescueStep {
    data class Busy(val line: String) : RescueStep
    data class Problem(val line: String) : RescueStep
    data object Idle : RescueStep
}
