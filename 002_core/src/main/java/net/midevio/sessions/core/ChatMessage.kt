/*
 * Holds one serializable chat row; fromKyle follows direction, and isStatusPing flags short rows
 * from the other side as pings.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: String,
    val direction: String,
    val text: String,
    val created_at: Long,
) {
    val fromKyle: Boolean get() = direction == "from_kyle"

    /**
     * The status-word check trims the text, but the "Ran " prefix check uses the untrimmed text.
     */
    fun isStatusPing(): Boolean =
        !fromKyle && text.length < 120 && (text.trim() in STATUS_WORDS || text.startsWith("Ran "))

    companion object {
        private val STATUS_WORDS = setOf("idle", "received", "working")
    }
}
