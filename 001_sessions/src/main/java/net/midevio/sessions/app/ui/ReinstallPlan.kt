/*
 * Groups tag, gb, model, serial and path into one immutable value, none of them nullable.
 */
package net.midevio.sessions.app.ui

data class ReinstallPlan(
    val tag: String,
    val gb: Long,
    val model: String,
    val serial: String,
    val path: String,
)
