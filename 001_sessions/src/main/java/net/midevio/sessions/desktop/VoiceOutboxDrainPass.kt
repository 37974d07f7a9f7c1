/*
 * Runs one Outbox.deliver() pass; as BackoffDrainLoop's pass, true means another pass.
 */
package net.midevio.sessions.desktop

import net.midevio.sessions.app.voice.Outbox

internal class VoiceOutboxDrainPass : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = Outbox.deliver()
}
