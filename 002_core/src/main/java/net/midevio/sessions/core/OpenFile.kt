package net.midevio.sessions.core

/** Checks a file against the ciphertext hash a request is bound to. */
object OpenFile {
    /**
     * Throws unless the SHA-256 of [ciphertext] matches the request's
     * ciphertext_sha256 (compared in lower case). Throws too when the
     * request names no file.
     */
    fun check(r: SignRequest, ciphertext: ByteArray) {
        // Only the request's hash is lowercased; sha256Hex output is compared unchanged.
        val expected = r.ciphertext_sha256?.lowercase()
            ?: throw IllegalStateException("This request names no file.")
        // A mismatch throws before the bytes are used.
        if (SignStatement.sha256Hex(ciphertext) != expected)
            throw IllegalStateException(
                "The file sent is not the file this request is bound to. Nothing was opened.")
    }
}
