/*
 * Calls the signer factory once and pairs the result with the label "amber".
 */
package net.midevio.sessions.app.ui

import net.midevio.kit.core.NostrSigner

internal suspend fun principalAmberPair(amber: suspend () -> NostrSigner): Pair<NostrSigner, String> {
    val signer = amber()
    return (signer to "amber")
}
