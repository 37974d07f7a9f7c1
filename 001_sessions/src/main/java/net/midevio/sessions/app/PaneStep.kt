package net.midevio.sessions.app

/** One step of the pane set: the new state plus the focus it moves to, or the reason a
 *  gesture declined. Declines are the caller's to announce. */
data class PaneStep(
    val sel: PaneSelection,
    val focus: String? = null,
    val refused: Refusal? = null,
)
