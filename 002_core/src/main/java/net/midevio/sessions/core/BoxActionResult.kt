package net.midevio.sessions.core

/** What a box recovery action resolved to. */
sealed interface BoxActionResult {
    /**
     * The relay accepted the action. [dryRun] is set when it only checked it (shadow mode);
     * [calls] are the Robot calls it made, as "METHOD path"; [rescuePassword] is the rescue
     * system's password when the action booted the box into rescue.
     */
    data class Done(
        val dryRun: Boolean,
        val calls: List<String>,
        val rescuePassword: String?,
    ) : BoxActionResult

    /** The relay refused the action, with the HTTP status and its reason. */
    data class Refused(val status: Int, val reason: String) : BoxActionResult
}
