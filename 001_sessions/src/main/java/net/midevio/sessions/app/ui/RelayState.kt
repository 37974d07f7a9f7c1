package net.midevio.sessions.app.ui

/** Relay connection state and its display word. */
enum class RelayState(val word: String) {
    /**
     * word is each state's display text; SignedOut shows the action "SIGN IN".
     */
    SigningIn("SIGNING IN"), SignedOut("SIGN IN"), Offline("OFFLINE"), Live("LIVE"),
}
