// Stand-in for the kit's npubOf (net.midevio.kit.core), written from its callers: app/ui/PrincipalFirstRun.kt
// and app/ui/PrincipalHomeScreen.kt show a hex public key as an npub (NIP-19).
package net.midevio.kit.core

/** The NIP-19 npub of a 32-byte x-only public key given as hex. */
fun npubOf(hexPubkey: String): String = Bech32.encode("npub", hexToBytes(hexPubkey))
