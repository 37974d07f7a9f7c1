// Stand-in for the kit's DeviceKey (net.midevio.kit.core), written from its callers: app/ui/PrincipalFirstRun.kt,
// PrincipalSignInScreen.kt and ShareNewKeyLaunchBlock.kt sign in with a secp256k1 secret held in memory.
package net.midevio.kit.core

/** A [NostrSigner] over a 32-byte secp256k1 secret held in this process. */
class DeviceKey(private val secret: ByteArray) : NostrSigner {
    override val pubkey: String = Secp256k1.xOnlyPublicKey(secret).toHex()

    override suspend fun signEvent(unsignedEventJson: String): String = NostrEvents.sign(unsignedEventJson, secret)
}
