/*
 * Lets an AgePluginBinary serve as a () -> Process function; each call runs binary.start().
 */
package net.midevio.sessions.desktop

internal class AgePluginStarter(private val binary: AgePluginBinary) : () -> Process {
    override fun invoke(): Process = binary.start()
}
