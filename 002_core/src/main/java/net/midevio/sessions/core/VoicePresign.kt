/*
 * Serializable record of four required strings: an upload URL, a public URL, a key and rid.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class VoicePresign(
    val uploadUrl: String,
    val publicUrl: String,
    val key: String,
    val rid: String,
)
