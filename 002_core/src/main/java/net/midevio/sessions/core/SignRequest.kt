package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * One inbound sign (or decrypt) request. Every field except [id] has a
 * default, so a partial payload still decodes. [outcome] is only present
 * once a decrypt is opened.
 */
@Serializable
data class SignRequest(
    val id: String,
    val title: String = "",
    val statement: String = "",
    val statement_sha256: String = "",
    val raised_by: String = "",
    val task_id: String = "",
    /** Defaults to "pending". */
    val status: String = "pending",
    val created_ms: Long = 0,
    val expires_ms: Long? = null,
    val signed_ms: Long? = null,
    val signer: String? = null,
    /** The hardware signers this request requires. */
    val signers: List<String> = listOf("amber", "yubikey"),
    /** "sign" (sign a statement) or "decrypt" (open a ciphertext). */
    val action: String = "sign",
    val ciphertext_sha256: String? = null,
    val checks_expected: Boolean = false,
    /** Present only on an opened decrypt. */
    val outcome: OpenOutcome? = null,
) {
    /**
     * Exact, case-sensitive match. A payload that omits status decodes as pending through the
     * default.
     */
    val isPending: Boolean get() = status == "pending"
    /**
     * Exact, case-sensitive match, so any other action value, unknown ones included, is treated as
     * a sign request by the two accepts checks below.
     */
    val isDecrypt: Boolean get() = action == "decrypt"
    /** Amber can answer sign requests that list it, but never a decrypt. */
    val acceptsAmber: Boolean get() = !isDecrypt && "amber" in signers
    /** A YubiKey can answer any decrypt, and sign requests that list it. */
    val acceptsYubiKey: Boolean get() = isDecrypt || "yubikey" in signers
}
