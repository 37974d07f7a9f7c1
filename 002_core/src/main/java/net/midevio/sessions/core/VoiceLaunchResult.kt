/*
 * Serializable result with a required session; transcript and model default to null when absent
 * from decoded input.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class VoiceLaunchResult(
    val session: String,
    val transcript: String? = null,
    val model: String? = null,
)
