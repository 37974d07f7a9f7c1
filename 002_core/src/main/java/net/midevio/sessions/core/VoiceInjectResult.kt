package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * Result of a voice injection attempt.
 *
 * `inject_failed` defaults to `true` when the field is absent.
 */
@Serializable
data class VoiceInjectResult(val inject_failed: Boolean = true)
