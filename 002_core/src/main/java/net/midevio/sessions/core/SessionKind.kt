/*
 * Declares a fixed set of seven session kinds; declaration order sets each ordinal.
 */
package net.midevio.sessions.core

enum class SessionKind { HEAL, PASN, INBOX, PARKED, INTEL, HUMAN, OTHER }
