/*
 * Suspends until the relay's network-restore cancel call returns, yielding no value.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.core.RescueRelay

internal suspend fun cancelNetRestore(relay: RescueRelay) {
    relay.netRestoreCancel()
}
