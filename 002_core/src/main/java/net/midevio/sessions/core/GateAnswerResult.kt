/*
 * Serializable gate answer result; defaults fill absent fields, and the status string drives two
 * flags.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class GateAnswerResult(
    val ok: Boolean = false,
    val status: String = "",
    val note: String? = null,
) {
    /**
     * Exact, case-sensitive match, so any other status leaves both flags false.
     */
    val relaying: Boolean get() = status == "relaying"
    val failed: Boolean get() = status == "failed"
}
