package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * Wire DTO for the gates body; `gates` defaults to an empty list when absent.
 */
@Serializable
data class GatesResponse(
    val gates: List<Gate> = emptyList(),
)
