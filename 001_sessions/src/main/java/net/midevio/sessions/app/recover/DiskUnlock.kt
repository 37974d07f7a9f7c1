package net.midevio.sessions.app.recover

import net.midevio.kit.core.Age

/**
 * Opens a sealed disk key with an age identity and checks that the result is usable as a
 * passphrase: non-empty, at most [MAX_KEY_LEN] characters and printable US-ASCII only.
 * Whitespace around the decrypted key is trimmed first.
 *
 * The intermediate byte array holding the decrypted key is zeroed once its String is built,
 * so only the returned String holds the passphrase.
 */
object DiskUnlock {

    class Failure(message: String) : Exception(message)

    fun open(sealed: ByteArray, identity: String): String {
        /**
         * Every decrypt failure, whatever its cause, becomes the same message.
         */
        val key = try {
            Age.decrypt(sealed, identity)
        } catch (e: Exception) {
            throw Failure("That key does not open this server's disk key. Check it is the SEQ1 recovery key.")
        }
        val s = String(key, Charsets.US_ASCII).trim()
        key.fill(0) // scrub the decrypted bytes once the String has been built
        /**
         * The range 0x21..0x7e also rejects inner spaces, which trim leaves in place, and the
         * replacement character that US-ASCII decoding puts in for bytes above 0x7f.
         */
        if (s.isEmpty() || s.length > MAX_KEY_LEN || s.any { it.code !in 0x21..0x7e }) {
            throw Failure("The server sent a disk key that cannot be used.")
        }
        return s
    }

    /** Upper bound on the accepted passphrase length. */
    private const val MAX_KEY_LEN = 512
}
