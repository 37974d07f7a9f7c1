/*
 * Bundles four strings into one value; only shown and problem may be null.
 */
package net.midevio.sessions.app.ui

data class RecoverStatus(
    val snapshot: String,
    val fetched: String,
    val shown: String?,
    val problem: String?,
)
