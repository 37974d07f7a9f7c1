package net.midevio.sessions.app

/** One pane: the session it shows and whether it shows the terminal face. Claude_N
 *  slots read [terminal]; [PaneRules] sets every other session to terminal when it
 *  adds the slot, and a mode flip leaves those unchanged. */
data class PaneSlot(val session: String, val terminal: Boolean)
