package net.midevio.sessions.app.ui

import net.midevio.sessions.core.SessionsApi

/**
 * Asks [cosignWaiting] when it is set, else whether [SessionsApi.cosignPending] returns
 * anything. A throw resolves `false`.
 */
internal suspend fun cosignedOrFalse(
    cosignWaiting: (suspend () -> Boolean)?,
    cosignApi: SessionsApi,
): Boolean = runCatching {
    // A set callback's answer stands even when false; the API is asked only when it is null.
    cosignWaiting?.invoke() ?: (cosignApi.cosignPending() != null)
}.getOrDefault(false)
