/*
 * Serializable base64 ciphertext with an optional SHA-256 digest; missing fields take their
 * defaults.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class CiphertextResponse(
    val ciphertext_b64: String = "",
    val ciphertext_sha256: String? = null,
)
