// Stand-in for the kit's Nip46Pairing (net.midevio.kit.core), written from its callers: the stored state of
// a NIP-46 remote-signer pairing (TokenStore.State.pairing and remotePubkey in desktop/DesktopHost.kt).
package net.midevio.kit.core

import java.net.URLEncoder
import java.security.SecureRandom
import kotlinx.serialization.Serializable

/**
 * A NIP-46 pairing started by this client (the `nostrconnect://` flow): the client's own key
 * ([clientSecret], hex), the [relays] both sides use, the one-time [secret] the signer must echo, the
 * app [name] shown by the signer, and, once the signer has connected, its [remotePubkey].
 */
@Serializable
data class Nip46Pairing(
    val clientSecret: String,
    val relays: List<String>,
    val secret: String,
    val name: String? = null,
    val remotePubkey: String? = null,
) {
    /** The client's public key (x-only hex), the `p` the signer writes to. */
    val clientPubkey: String get() = Secp256k1.xOnlyPublicKey(hexToBytes(clientSecret)).toHex()

    /** The `nostrconnect://<client-pubkey>?relay=…&secret=…&name=…` link the signer opens. */
    fun uri(): String {
        val params = relays.map { "relay=" + enc(it) } + ("secret=" + enc(secret)) +
            listOfNotNull(name?.let { "name=" + enc(it) })
        return "nostrconnect://$clientPubkey?" + params.joinToString("&")
    }

    companion object {
        /** A fresh, unpaired pairing with a new client key and secret, for [relay]. */
        fun create(relay: String, name: String? = null): Nip46Pairing {
            val random = SecureRandom()
            val key = ByteArray(32).also(random::nextBytes)
            val secret = ByteArray(16).also(random::nextBytes)
            return Nip46Pairing(key.toHex(), listOf(relay), secret.toHex(), name)
        }

        private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")
    }
}
