/*
 * Serializable id-and-decision pair; the decision string is not validated.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class PhotoDecision(val id: String, val decision: String)
