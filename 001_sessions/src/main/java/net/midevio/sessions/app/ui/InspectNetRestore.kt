/*
 * Reads the current Compose state values and asks the relay to inspect a restore target; host and
 * user are trimmed, the password passes as typed.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.core.NetInspection
import net.midevio.sessions.core.RescueRelay

internal suspend fun inspectNetRestore(
    relay: RescueRelay,
    portN: Int,
    host: MutableState<String>,
    user: MutableState<String>,
    password: MutableState<String>,
): NetInspection = relay.netRestoreInspect(
    host = host.value.trim(),
    port = portN,
    user = user.value.trim(),
    password = password.value,
)
