/*
 * Exposes DesktopHost.completeSignIn as a suspend function value, passing pubkey, token and
 * pairing through unchanged in that order.
 */
package net.midevio.sessions.desktop

import net.midevio.kit.core.Nip46Pairing
import net.midevio.kit.core.SessionToken

internal class CompleteSignInAction(private val host: DesktopHost) : suspend (String, SessionToken, Nip46Pairing) -> Unit {
    override suspend fun invoke(pubkey: String, token: SessionToken, pairing: Nip46Pairing) = host.completeSignIn(pubkey, token, pairing)
}
