package net.midevio.sessions.app

/** App shortcuts reduced to actions. */
sealed interface Shortcut {
    /**
     * Value-free actions are data objects, so every use is the same instance and prints by its
     * name; actions carrying values are data classes compared by their fields.
     */
    data object ResumeSession : Shortcut        // open the newest live session
    data object RecordArmed : Shortcut          // open a session to start the armed voice task
    data class DictateHold(val down: Boolean) : Shortcut  // hold-to-dictate into the focused session
    data object CloseSelected : Shortcut        // close the selected session
    data object Up : Shortcut                   // select the session above
    data object Down : Shortcut                 // select the session below
    data object ToMessages : Shortcut           // the messages view
    data object ChatReturn : Shortcut           // leave chat for the messages view
    data object PaneLeft : Shortcut             // the sessions pane
    data object PaneRight : Shortcut            // into live chat
    data class ExtendPanes(val delta: Int, val terminal: Boolean) : Shortcut  // widen or narrow the panes
    data object CollapsePanes : Shortcut        // restore the default pane weights
    data class FocusPane(val number: Int) : Shortcut  // focus a pane by its number
    data class OpenChat(val session: String) : Shortcut
    /**
     * The id may be null, and talk defaults to false, so OpenGate(x) equals OpenGate(x, false).
     */
    data class OpenGate(val id: String?, val talk: Boolean = false) : Shortcut
    data object OpenNotes : Shortcut
    data object OpenCosign : Shortcut // open the co-sign queue
    data object OpenRescue : Shortcut // open the live-session rescue view
    data class OpenSign(val id: String) : Shortcut // open the verify screen for one statement
}
