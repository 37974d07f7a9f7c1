/*
 * Serializable exhaustion flag paired with a list of gated models.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class HealerGate(
    val anyExhausted: Boolean = false,
    val gated: List<GatedModel> = emptyList(),
) {
    /**
     * Recomputed on every access, keeping the order and duplicates of gated.
     */
    val exhaustedModels: List<String> get() = gated.map { it.model }
}
