/*
 * Serializable record of one uploaded file: its URL, name, MIME type and byte size.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
public data class PrincipalAttachment(
    val url: String,
    val name: String,
    val mime: String,
    val size: Long,
)
