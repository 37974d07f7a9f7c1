package net.midevio.sessions.app.recover

/** Outcome of one fetch attempt. */
internal enum class FetchVerdict {
    /**
     * Declaration order fixes the ordinal and compareTo order.
     */
    OK,

    RETRY,

    FAILED,
}
