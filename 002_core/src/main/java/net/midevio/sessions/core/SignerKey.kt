package net.midevio.sessions.core

import kotlinx.serialization.Serializable

// -----------------------------------------------------------------------------
// Registered signer keys.
// kind defaults to "yubikey".
// -----------------------------------------------------------------------------
@Serializable
data class SignerKey(
    val kind: String = "yubikey",
    val pubkey: String = "",
    val serial: Long = 0L,
    val slot: String = "",
    val enrolled_ms: Long = 0L,
)
