// Stand-in for the kit's NostrSigner (net.midevio.kit.core), written from its callers: something that
// holds a Nostr identity and signs unsigned event JSON with it (a local key, or a remote NIP-46 signer).
package net.midevio.kit.core

interface NostrSigner {
    /** The signer's public key, 32-byte x-only, lower-case hex. */
    val pubkey: String

    /** Signs an unsigned Nostr event (JSON text) and returns the signed event JSON (id, pubkey, sig filled). */
    suspend fun signEvent(unsignedEventJson: String): String
}
