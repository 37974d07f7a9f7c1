/*
 * Serializable wrapper for a list of SignRequest values; when the requests field is missing, it
 * decodes as an empty list.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class SignRequestsResponse(
    val requests: List<SignRequest> = emptyList(),
)
