// Stand-in for the kit's sha256 (net.midevio.kit.core), written from its callers: core/Rescue.kt
// (the pairing code reads the digest's first bytes).
package net.midevio.kit.core

import java.security.MessageDigest

/** SHA-256 digest of [b] (32 bytes). */
fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
