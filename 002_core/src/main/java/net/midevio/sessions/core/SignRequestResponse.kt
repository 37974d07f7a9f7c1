/*
 * Serializable wrapper that carries exactly one SignRequest under the field name request.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class SignRequestResponse(
    val request: SignRequest,
)
