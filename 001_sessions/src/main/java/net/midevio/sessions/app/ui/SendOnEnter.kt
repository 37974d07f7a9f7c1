package net.midevio.sessions.app.ui

/**
 * The send-on-Enter filter for the message composer. A lone Enter is
 * filtered out (→ send); any other change reaches the field.
 *
 * The one-shot [allowNewline] flag lets the next lone Enter through as a
 * newline instead of a send; it is cleared by the next change either way.
 */
class SendOnEnter(private val onSend: () -> Unit) {
    var allowNewline = false

    /**
     * Filter one composer change. [old]/[new] are the full string before/after
     * the edit; returns the text the field should adopt (the send is a side
     * effect), or null to swallow the change entirely (don't touch the field).
     */
    fun filter(old: String, new: String): String? {
        if (ImeActionKey.isLoneNewline(old, new)) {
            if (allowNewline) {
                allowNewline = false
                return new
            }
            onSend()
            // Null leaves the field unchanged, so the Enter never appears in the text.
            return null
        }
        // Any other change clears the flag, so it covers only the very next edit.
        allowNewline = false
        return new
    }
}
