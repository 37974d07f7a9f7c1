/*
 * Suspends until one value is received from the host's chatWake, then returns; the scope and the
 * value go unused.
 */
package net.midevio.sessions.desktop

import kotlinx.coroutines.CoroutineScope

internal class AwaitChatWake(private val host: DesktopHost) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        host.chatWake.receive()
    }
}
