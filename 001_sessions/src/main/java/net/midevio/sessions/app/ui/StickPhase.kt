package net.midevio.sessions.app.ui

import net.midevio.sessions.app.recover.StickTarget

/**
 * Observable phase of preparing a stick.
 */
sealed interface StickPhase {
    data object Idle : StickPhase
    /** A stick has been armed for [target]. */
    data class Arming(val target: StickTarget) : StickPhase
    /** Work in progress; [fraction] is null when progress is unknown. */
    data class Busy(val line: String, val fraction: Float?, val stickId: String) : StickPhase
    /**
     * Finished state; keeps the stick id and a final status line.
     */
    data class Done(val stickId: String, val line: String) : StickPhase
    /**
     * Failure carries only a message, with no stick id.
     */
    data class Failed(val message: String) : StickPhase
}
