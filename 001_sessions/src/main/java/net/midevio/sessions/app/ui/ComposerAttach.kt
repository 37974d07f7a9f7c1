package net.midevio.sessions.app.ui

import net.midevio.sessions.app.PickedFile

/**
 * What the message composer needs to attach an image from the OS: open the picker,
 * upload the picked files, and whether an upload is in flight.
 */
class ComposerAttach(
    val open: () -> Unit,
    val upload: (List<PickedFile>) -> Unit,
    val busy: Boolean,
    /** Launch the in-app camera, where this platform has one; else null. */
    val camera: (() -> Unit)? = null,
)
