@file:JvmName("SessionsViewModelKt")

package net.midevio.sessions.app

/**
 * The close-down prompt: asks a session to run the close-down procedure
 * and then terminate itself.
 */
const val CLOSE_DOWN_PROMPT =
    "run the close-down procedure, then terminate this session." +
    " Do this even when nothing was left to do." +
    " If this session was handling an email that needs no action," +
    " mark it no action yourself."
