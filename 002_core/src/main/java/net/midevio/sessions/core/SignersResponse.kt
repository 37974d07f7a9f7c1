/*
 * Holds a serializable list of signer keys, which is empty when the signers field is absent.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class SignersResponse(val signers: List<SignerKey> = emptyList())
