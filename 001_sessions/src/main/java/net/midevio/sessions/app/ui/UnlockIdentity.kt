package net.midevio.sessions.app.ui

import net.midevio.sessions.app.recover.YubiKeyUnlock

/**
 * Unlocks the identity from [escrow] through the YubiKey [session], using [plugin].
 */
private suspend fun unlockIdentity(
    session: YubiKeyUnlock.Session,
    plugin: () -> Process,
    escrow: ByteArray,
): String = session.unlock(plugin, escrow)
