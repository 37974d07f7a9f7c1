package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/** Response body of `GET /api/rescue/hosts`. */
@Serializable
data class RescueHostsResponse(
    val hosts: List<RescueHost> = emptyList(),
)
