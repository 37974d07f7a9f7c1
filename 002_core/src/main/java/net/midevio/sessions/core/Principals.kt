/*
 * Declares one compile-time constant holding the principal session API path.
 */
package net.midevio.sessions.core

const val PRINCIPAL_SESSION_PATH = "/api/principal/session"
