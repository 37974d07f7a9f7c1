/*
 * Sealed set of co-sign phases: only Ready carries what is to be signed, while Done and Failed
 * carry only the outcome text.
 */
package net.midevio.sessions.app.ui

/** State of the in-app co-sign flow. */
internal sealed interface CosignPhase {
    data object Loading : CosignPhase
    data object Nothing : CosignPhase
    data class Ready(
        val version: String, val manifestSha: String, val imageSha: String,
        val unsigned: String, val manifest: ByteArray,
        val arm64: Boolean = false,
    ) : CosignPhase
    data object Signing : CosignPhase
    data class Done(val version: String) : CosignPhase
    data class Failed(val message: String) : CosignPhase
}
