package net.midevio.sessions.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import net.midevio.kit.core.NostrEvents

/**
 * The signable statements: the seq1-sign/1 event a NIP-55 signer is handed ([amberEvent]),
 * the digest a device signs itself ([message], [digest]), and the key certificate that links
 * a YubiKey PIV slot to the signer's key ([certificateEvent], [enrolDigest]).
 */
object SignStatement {
    const val KIND = 27_306
    const val CERT_KIND = 27_307
    const val PURPOSE = "seq1-sign/1"
    const val CERT_PURPOSE = "seq1-signer/1"
    const val LINK_PREFIX = "seq1sessions://sign/"

    /**
     * 36 characters is 32 hex digits plus 4 hyphens; either case matches, and ids() folds to lower
     * case.
     */
    private val linkRe = Regex("""seq1sessions://sign/([0-9a-fA-F-]{36})""")

    /** SHA-256 hex — the statement hash the request carries and the signer re-checks. */
    fun sha256Hex(b: ByteArray): String =
        java.security.MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** What the device signs: the request id and the statement hash, nothing else. */
    fun message(id: String, statementSha256: String) = "SEQ1-SIGN/1\n$id\n$statementSha256"

    /** SHA-256 of [message]. */
    fun digest(id: String, statementSha256: String): ByteArray =
        java.security.MessageDigest.getInstance("SHA-256")
            .digest(message(id, statementSha256).toByteArray(Charsets.UTF_8))

    /** What enrol signs: the certificate id under its own prefix, not a sign request. */
    fun enrolDigest(certificateId: String): ByteArray =
        java.security.MessageDigest.getInstance("SHA-256")
            .digest("SEQ1-SIGNER/1\n$certificateId".toByteArray(Charsets.UTF_8))

    /** Request ids inline in a message. Case-folded, so a link that surfaces upper-cased stays usable. */
    fun ids(text: String): List<String> =
        linkRe.findAll(text).map { it.groupValues[1].lowercase() }.distinct().toList()

    /**
     * Strip request links out of a body, so the preview does not show `seq1sessions://sign/…`
     * when the whole point is that the words are the authority. Other links are left alone.
     */
    fun withoutLinks(text: String): String =
        linkRe.replace(text, "").replace(Regex("[ \\t]+\\n"), "\n").trim()

    /**
     * Refuse to sign if the text present is not the text hashed — the device can only assert
     * "I saw these words" if the words it saw are these words.
     *
     * @throws IllegalStateException when [r]'s statement is blank or does not hash to its `statement_sha256`.
     */
    fun check(r: SignRequest) {
        // Whitespace-only counts as blank and is refused before any hashing.
        if (r.statement.isBlank()) error("This request has nothing to sign.")
        // Kotlin's toByteArray() encodes as UTF-8, matching sha256Hex's lowercase output; the
        // request hash is lower-cased so an upper-case statement_sha256 still matches.
        if (sha256Hex(r.statement.toByteArray()) != r.statement_sha256.lowercase())
            error("The words shown do not match what the request would have you sign. Do not sign.")
    }

    /**
     * The unsigned seq1-sign/1 event a NIP-55 signer is handed. The sign-request id rides
     * along as an `r` tag so it is bound into the event id and into the signature.
     *
     * @throws IllegalStateException when the statement fails [check].
     */
    fun amberEvent(r: SignRequest, pubkey: String, nowSecs: Long = System.currentTimeMillis() / 1000): String {
        // Runs before building, so no event is ever produced for words that do not hash to the
        // request's statement_sha256.
        check(r)
        return buildJsonObject {
            put("pubkey", pubkey)
            put("created_at", nowSecs)
            put("kind", KIND)
            put("tags", buildJsonArray {
                add(buildJsonArray { add(JsonPrimitive("purpose")); add(JsonPrimitive(PURPOSE)) })
                add(buildJsonArray { add(JsonPrimitive("r")); add(JsonPrimitive(r.id)) })
                add(buildJsonArray {
                    // Lower-cased so the x tag carries the same hex form sha256Hex produces,
                    // whatever case the request used.
                    add(JsonPrimitive("x")); add(JsonPrimitive(r.statement_sha256.lowercase()))
                })
            })
            put("content", r.statement)
        }.toString()
    }

    /**
     * Verify the signed event a NIP-55 signer returned: its id and signature verify (via
     * [NostrEvents.verify]), it was signed with [pubkey], and it signs the words shown.
     *
     * @throws IllegalStateException when any property above does not hold.
     */
    fun checkSigned(signedEvent: String, r: SignRequest, pubkey: String) {
        // Malformed JSON, or JSON that is not an object, becomes this one error instead of a parse
        // exception.
        val e = runCatching { json.parseToJsonElement(signedEvent).jsonObject }.getOrNull()
            ?: error("The signer returned no event.")
        val tags = e["tags"] as? JsonArray ?: error("The signed event has no tags.")
        // Missing fields fall back to empty or zero so verify still gets called, and the
        // verification decides.
        if (!NostrEvents.verify(
                e["pubkey"]?.jsonPrimitive?.content ?: "",
                e["created_at"]?.jsonPrimitive?.longOrNull ?: 0,
                e["kind"]?.jsonPrimitive?.longOrNull?.toInt() ?: 0,
                tags,
                e["content"]?.jsonPrimitive?.content ?: "",
                e["id"]?.jsonPrimitive?.content ?: "",
                e["sig"]?.jsonPrimitive?.content ?: "",
            )
        ) error("The signature from the signer does not verify.")
        // A signer holding several keys must use the one this app is signed in with.
        if (!e["pubkey"]?.jsonPrimitive?.content.equals(pubkey, true))
            error("The signer used a different key from the one this app is signed in with.")
        // An exact match with no case folding or trimming: any change to the words fails.
        if (e["content"]?.jsonPrimitive?.content != r.statement)
            error("The signer signed different words. Nothing was sent.")
    }

    /**
     * The key certificate: a signer's key asserting the YubiKey's P-256 key, under its own
     * kind and purpose so it is never a seq1-sign/1 event.
     */
    fun certificateEvent(
        key: Piv.SlotKey,
        serial: Long,
        pubkey: String,
        nowSecs: Long = System.currentTimeMillis() / 1000,
    ): String {
        val tags = listOf(
            "purpose" to CERT_PURPOSE,
            "p256" to key.publicKeyHex,
            "serial" to serial.toString(),
            "slot" to key.slotHex,
        )
        return buildJsonObject {
            put("pubkey", pubkey)
            put("created_at", nowSecs)
            put("kind", CERT_KIND)
            put("tags", buildJsonArray { tags.forEach { (k, v) ->
                add(buildJsonArray { add(JsonPrimitive(k)); add(JsonPrimitive(v)) })
            } })
            // The slot is upper-cased only in this sentence; the slot tag keeps key.slotHex
            // unchanged.
            put("content", "Link YubiKey $serial (PIV slot ${key.slotHex.uppercase()}) to my key, so it can sign for me in SEQ1 Sessions.")
        }.toString()
    }

    /**
     * Standard Base64 alphabet with padding, not the URL-safe variant.
     */
    fun b64(b: ByteArray): String = java.util.Base64.getEncoder().encodeToString(b)
}
