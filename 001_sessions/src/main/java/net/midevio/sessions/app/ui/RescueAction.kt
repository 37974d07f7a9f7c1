/*
 * Describes an action by id, title, detail and command; confirm, terminal and reinstall default to
 * false, unavailableBecause to null.
 */
package net.midevio.sessions.app.ui

data class RescueAction(
    val id: String,
    val title: String,
    val detail: String,
    val command: String,
    val confirm: Boolean = false,
    val terminal: Boolean = false,
    val unavailableBecause: String? = null,
    val reinstall: Boolean = false,
)
