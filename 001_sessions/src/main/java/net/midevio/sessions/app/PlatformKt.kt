/*
 * Declares the app's display name and a fixed set of API path strings.
 */
@file:JvmName("PlatformKt")

package net.midevio.sessions.app

/** The app's display name. */
const val APP_NAME: String = "SEQ1 Sessions"

val SESSIONS_E2E_ALLOWED_WRITES: Set<String> = setOf(
    "/api/state-token",
    "/api/auth/session",
)
