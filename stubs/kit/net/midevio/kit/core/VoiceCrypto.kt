// Stand-in for the kit's VoiceCrypto (net.midevio.kit.core), written from its callers: app/voice/VoiceActions.kt,
// app/ui/RecordingDictationLine.kt and core/PrincipalChat.kt seal audio before upload and send the key apart.
package net.midevio.kit.core

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Seals voice recordings with a fresh AES-256-GCM key each. */
object VoiceCrypto {
    /** [payload] is the 12-byte nonce followed by the GCM ciphertext and 16-byte tag; [keyB64] the key, standard base64. */
    class Sealed(val payload: ByteArray, val keyB64: String)

    private val random = SecureRandom()

    fun seal(audio: ByteArray): Sealed {
        val key = ByteArray(32).also { random.nextBytes(it) }
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return Sealed(nonce + cipher.doFinal(audio), Base64.getEncoder().encodeToString(key))
    }
}
