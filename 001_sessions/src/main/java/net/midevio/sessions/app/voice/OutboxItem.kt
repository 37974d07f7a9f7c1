package net.midevio.sessions.app.voice

import kotlinx.serialization.Serializable

/** One outbox entry: an encrypted recording waiting to be sent, plus its retry state. */
@Serializable
data class OutboxItem(
    val rid: String,
    val target: String,
    val keyB64: String,
    val createdAt: Long,
    val durationSecs: Long,
    val publicUrl: String? = null,
    val lastError: String? = null,
    val attempts: Int = 0,
    val kind: String = "launch",
    val recordingId: String? = null,
)
