package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * A single session entry.
 */
@Serializable
data class SessionEntry(
    val name: String,
    val created: String = "",
    val harness: String = "CL",
    val isHerdr: Boolean = false,
    val attachCmd: String? = null,
    val origin: String? = null,
    val rateLimited: Boolean = false,
    val loginUrl: String? = null,
    val generation: Long? = null,
) {
    /** True when the name is "claude" or "opencode" followed by digits. */
    val isInteractive: Boolean get() = name.matches(INTERACTIVE)

    /** Instance key: the generation if known, else the creation time (non-herdr only), else "n". */
    val instanceId: String
        get() = when {
            // Generation wins even for herdr entries, and the letter prefix keeps generation 5
            // ("g5") distinct from a creation time of "5" ("c5").
            generation != null -> "g$generation"
            // Herdr entries without a generation all share "n".
            !isHerdr && created.isNotEmpty() -> "c$created"
            else -> "n"
        }

    companion object {
        private val INTERACTIVE = Regex("""^(claude|opencode)\d+$""")
    }
}
