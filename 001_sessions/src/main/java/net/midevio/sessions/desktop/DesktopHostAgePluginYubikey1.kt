package net.midevio.sessions.desktop

/**
 * Each call starts a new process; the caller must manage it.
 */
internal class DesktopHostAgePluginYubikey1(private val receiver: AgePluginBinary) : () -> Process {
    override fun invoke(): Process = receiver.start()
}
