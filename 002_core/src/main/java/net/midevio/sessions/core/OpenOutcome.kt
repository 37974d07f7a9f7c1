package net.midevio.sessions.core

import kotlinx.serialization.Serializable

// Result of opening a file: the SHA-256 of the plaintext, whether it matched the expected
// value, and an optional serial. Every field has a default, so each may be absent on the wire.
@Serializable
data class OpenOutcome(
    val plaintext_sha256: String = "",
    val matches_expected: Boolean? = null,
    val serial: Long? = null,
)
