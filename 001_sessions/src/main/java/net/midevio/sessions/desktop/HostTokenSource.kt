/*
 * Returns host.token().token, fetched anew on every call, never cached.
 */
package net.midevio.sessions.desktop

internal class HostTokenSource(private val host: DesktopHost) : suspend () -> String {
    override suspend fun invoke(): String = host.token().token
}
