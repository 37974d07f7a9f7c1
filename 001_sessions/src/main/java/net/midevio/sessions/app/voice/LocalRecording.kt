/*
 * Describes one voice recording as a serializable data class.
 */
package net.midevio.sessions.app.voice

import kotlinx.serialization.Serializable

/**
 * When decoding, missing optional fields fall back to their null defaults.
 */
@Serializable
data class LocalRecording(
    val id: String,
    val mimeType: String,
    val durationMs: Long,
    val createdAt: Long,
    val label: String? = null,
    val dictationString: String? = null,
    val r2Key: String? = null,
)
