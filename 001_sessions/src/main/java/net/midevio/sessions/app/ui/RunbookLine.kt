/*
 * Holds one runbook line as its text paired with a kind.
 */
package net.midevio.sessions.app.ui

/**
 * Equality and hashing compare both kind and text.
 */
data class RunbookLine(val kind: Kind, val text: String)
