package net.midevio.sessions.desktop

/**
 * Same as HostTokenSource: reads host.token() afresh on every call.
 */
internal class DesktopHostBoot21(private val host: DesktopHost) : suspend () -> String {
    override suspend fun invoke(): String = host.token().token
}
