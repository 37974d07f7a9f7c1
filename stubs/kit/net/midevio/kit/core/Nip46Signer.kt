// Stand-in for the kit's Nip46Signer (net.midevio.kit.core), written from its callers: a NostrSigner that
// signs through a started Nip46Client (desktop/DesktopHost.kt).
package net.midevio.kit.core

/** Signs as the user [pubkey] by asking the remote signer behind [client] (NIP-46 `sign_event`). */
class Nip46Signer(private val client: Nip46Client, override val pubkey: String) : NostrSigner {
    override suspend fun signEvent(unsignedEventJson: String): String = client.signEvent(unsignedEventJson)
}
