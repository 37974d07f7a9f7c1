/*
 * Starts a network restore through the relay with the signed event and certificate JSON and the
 * password's current value, returning the NetJob.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.core.NetJob
import net.midevio.sessions.core.RescueRelay

internal suspend fun startNetRestore(
    relay: RescueRelay,
    signed: String,
    cert: String,
    password: MutableState<String>,
): NetJob = relay.netRestoreStart(
    signedEventJson = signed,
    signedCertJson = cert,
    password = password.value,
)
