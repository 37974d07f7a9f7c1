package net.midevio.sessions.app.ui

/**
 * Being private and without members, this object is visible only inside this file.
 */
private object NoPreview
