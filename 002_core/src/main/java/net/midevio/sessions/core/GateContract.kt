package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/** wire format of a gate's contract fields */
@Serializable
data class GateContract(
    val to: String = "",
    val subject: String = "",
    val body: String = "",
    val attachment_name: String? = null,
    val attachment_url: String? = null,
    val content_hash: String = "",
)
