package net.midevio.sessions.core

import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * A request to unlock a disk, carrying an optional age ciphertext whose decoded
 * bytes must start with "age-encryption.org/v1". Untrusted input: every field is
 * validated or length-limited here.
 */
data class DiskUnlockRequest(
    val hostname: String,
    val device: String,
    /** The base64-decoded age ciphertext, or null. */
    val sealed: ByteArray?,
) {
    // Manual equals/hashCode — the sealed field is a ByteArray, which data-class
    // equality would compare by reference.
    override fun equals(other: Any?): Boolean {
        if (other !is DiskUnlockRequest) return false
        if (other.hostname != hostname || other.device != device) return false
        val os = other.sealed
        val o = sealed
        // Two null ciphertexts are equal, but null against non-null is not.
        if (os == null || o == null) return os === o
        return os.contentEquals(o)
    }

    override fun hashCode(): Int {
        var h = hostname.hashCode()
        h = h * 31 + device.hashCode()
        // A null ciphertext adds 0, in line with equals.
        h = h * 31 + (sealed?.contentHashCode() ?: 0)
        return h
    }

    override fun toString(): String = "DiskUnlockRequest(hostname=$hostname, device=$device, sealed=${sealed.contentToString()})"

    companion object {
        const val TYPE = "unlock_request"

        /** Pure parser; returns null for anything not a well-formed request. */
        fun parse(o: JsonObject): DiskUnlockRequest? {
            // A missing or different type rejects the object.
            if (o["type"]?.jsonPrimitive?.contentOrNull != TYPE) return null
            // Bad base64 or a wrong header makes parse return null, rejecting the whole request.
            // An absent sealed field just leaves sealed null.
            val sealed = o["sealed"]?.jsonPrimitive?.contentOrNull?.let { body ->
                val bytes = runCatching { Base64.getDecoder().decode(body) }.getOrNull()
                    ?: return null
                // The header is 21 ASCII characters, so only that many bytes are decoded. Shorter
                // input fails the check.
                if (!String(bytes, 0, minOf(bytes.size, 21), Charsets.US_ASCII)
                        .startsWith("age-encryption.org/v1")
                ) {
                    return null
                }
                bytes
            }
            // A missing hostname or device becomes an empty string. Values are cut to 253 and 128
            // characters.
            return DiskUnlockRequest(
                hostname = (o["hostname"]?.jsonPrimitive?.contentOrNull ?: "").take(253),
                device = (o["device"]?.jsonPrimitive?.contentOrNull ?: "").take(128),
                sealed = sealed,
            )
        }
    }
}
