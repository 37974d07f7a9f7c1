/*
 * Decodes a reactions reply into a list, which is empty when the "reactions" field is missing.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
internal data class ReactionsResponse(val reactions: List<ChatReaction> = emptyList())
