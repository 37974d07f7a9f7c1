package net.midevio.sessions.app.recover

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale

import net.midevio.kit.core.Age
import net.midevio.kit.core.Ed25519

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Opens the sealed recovery document: age-decrypted with the escrow key, then checked against an
 * Ed25519 signature made with the signing key whose public half is [SIGNING_KEY_B64].
 */
object Recover {

    /** Where the sealed document and its signature are published. */
    const val BASE = "https://media.recovery.example/dr/"
    const val SEALED = "RECOVERY.md.age"
    const val SIGNATURE = "RECOVERY.md.sig"

    /** Raw Ed25519 public key of the signing key, standard base64, 44 characters. */
    const val SIGNING_KEY_B64 = "ga2dzlHJZyyOE/bOEz8M4MbzEoFRMwTzflZkn+zY7HM="

    /** Timestamp on the document's "Generated ..." line. */
    private val GENERATED = Regex(
        """^Generated (\d{4}-\d{2}-\d{2}T[0-9:.]+(?:Z|[+-]\d{2}:\d{2}))""",
        RegexOption.MULTILINE,
    )

    /** Disposable identity that only opens the bundled self-test file. */
    const val SELF_TEST_IDENTITY =
        "AGE-SECRET-KEY-PLACEHOLDER"

    const val SELF_TEST = "SELFTEST.txt.age"
    const val CLAUDE_PROMPT =
        "Disaster recovery of the KESTREL box. Read ~/Recovery/RECOVERY.md in full. Do step 0 first " +
            "(verify its signature with the key and signature files beside it), then follow its " +
            "Instructions for Claude on the MacBook one step at a time. Ask me to type the escrow " +
            "key into ~/Recovery/key.txt myself; never print or repeat it."

    /** A document that opened and verified. */
    data class Doc(
        val text: String,
        val generated: String?,
        val source: Source,
        val sig: ByteArray,
        val sealed: ByteArray,
    )

    enum class Source { SNAPSHOT, FETCHED }

    class Failure(message: String) : Exception(message)
    class Unreachable(message: String) : Exception(message)

    /** The signed copy bundled in the app, or null when the build has none. */
    fun embedded(): Pair<ByteArray, ByteArray>? {
        /**
         * Both files are required; if either is absent, the result is null.
         */
        val sealed = embeddedResource(SEALED) ?: return null
        val sig = embeddedResource(SIGNATURE) ?: return null
        return sealed to sig
    }

    /**
     * Decrypt with the escrow key, then verify the signature. Either step failing throws [Failure].
     */
    fun open(
        sealed: ByteArray,
        sigB64: ByteArray,
        identity: String,
        source: Source,
        verifyKeyB64: String = SIGNING_KEY_B64,
    ): Doc {
        // Decryption must come first because the signature is checked against the decrypted bytes,
        // not the sealed file.
        val plain = try {
            Age.decrypt(sealed, identity)
        } catch (e: Age.AgeException) {
            throw Failure(e.message ?: "cannot open")
        }
        val sig = try {
            // The trim drops surrounding whitespace, such as a trailing newline in the signature
            // file, which would otherwise make the base64 unreadable.
            Base64.getDecoder().decode(String(sigB64, Charsets.US_ASCII).trim())
        } catch (e: IllegalArgumentException) {
            throw Failure("signature unreadable")
        }
        val verifyKey = Base64.getDecoder().decode(verifyKeyB64)
        if (!Ed25519.verify(verifyKey, plain, sig)) {
            throw Failure("SIGNATURE DOES NOT MATCH - do not trust this copy")
        }
        val text = String(plain, Charsets.UTF_8)
        return Doc(text, generatedOf(text), source, sig, sealed)
    }

    /**
     * Only the first line starting with "Generated " counts; the result is null when there is
     * none.
     */
    fun generatedOf(text: String): String? = GENERATED.find(text)?.groupValues?.get(1)

    /**
     * A missing or unparseable timestamp yields null instead of throwing.
     */
    private fun instant(iso: String?): Instant? =
        iso?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }

    /** True when [candidate] was generated after [current]. */
    fun isNewer(candidate: Doc, current: Doc?): Boolean {
        // With nothing loaded, any opened copy wins.
        if (current == null) return true
        // A candidate without a parseable timestamp never replaces a loaded copy.
        val a = instant(candidate.generated) ?: return false
        // A dated candidate always replaces a loaded copy whose own timestamp does not parse.
        val b = instant(current.generated) ?: return true
        // Equal timestamps are not newer, so re-fetching the same document keeps the current one.
        return a.isAfter(b)
    }

    /** The timestamp as "d MMM yyyy HH:mm UTC" in capitals, or the raw text (or "unknown") if unparseable. */
    fun label(iso: String?): String {
        val t = instant(iso) ?: return iso ?: "unknown"
        val s = DateTimeFormatter.ofPattern("d MMM yyyy HH:mm 'UTC'", Locale.UK)
            .withZone(ZoneOffset.UTC)
            .format(t)
        // Month abbreviations come out in capitals whatever the device locale.
        return s.uppercase(Locale.ROOT)
    }

    /** Download the sealed document and its signature from [base]. */
    fun fetch(http: OkHttpClient, base: String = BASE): Pair<ByteArray, ByteArray> =
        fetchFile(base, http, SEALED) to fetchFile(base, http, SIGNATURE)

    /**
     * Decrypt the bundled self-test file and return its text; null for any identity other than
     * [SELF_TEST_IDENTITY].
     */
    fun selfTest(identity: String): String? {
        // The identity is compared before the resource is read, so no other key is ever tried
        // against the self-test file.
        if (identity != SELF_TEST_IDENTITY) return null
        val file = Recover::class.java.getResourceAsStream("/recovery/$SELF_TEST")
            ?: throw Failure("this build has no self-test file")
        return try {
            String(Age.decrypt(file.use { it.readBytes() }, identity), Charsets.UTF_8).trim()
        } catch (e: Age.AgeException) {
            throw Failure("self-test FAILED on this device: ${e.message}")
        }
    }

    /** An age identity as printed: AGE-SECRET-KEY-1 and 58 bech32 characters. */
    private val ESCROW_KEY = Regex("^AGE-SECRET-KEY-1[QPZRY9X8GF2TVDW0S3JN54KHCE6MUA7L]{58}$")

    /** The typed recovery phrase as the key reads: no spaces or line breaks, in capitals. */
    fun normalizedPassphrase(typed: String): String = typed.filterNot { it.isWhitespace() }.uppercase(Locale.ROOT)

    /** True when [s] (already normalised) has the shape of the escrow key, so it is worth trying. */
    fun escrowShaped(s: String): Boolean = ESCROW_KEY.matches(s)

    /**
     * Opens the guide with the typed recovery phrase: the bundled snapshot ([embedded]) first,
     * then, when [http] is given, the published copy at [base], kept when it is newer. Null when
     * the phrase is not a whole key or neither copy opened with it. [onSnapshot] and [onFetch]
     * get the status line of each copy.
     */
    fun tryLoad(
        typed: String,
        embedded: Pair<ByteArray, ByteArray>?,
        verifyKey: String? = SIGNING_KEY_B64,
        http: OkHttpClient? = null,
        base: String? = BASE,
        onFetch: (String) -> Unit = {},
        onSnapshot: (String) -> Unit = {},
    ): Doc? {
        val identity = normalizedPassphrase(typed)
        if (!escrowShaped(identity)) return null
        return load(identity, embedded, verifyKey, http, base, onFetch, onSnapshot)
    }

    /**
     * Opens the guide with the key held in [escrow], unlocked by the YubiKey through [plugin]
     * ([onSession] gets the unlock session, for the PIN and the screen to follow); then the same
     * two copies as the typed [tryLoad]. Null when the escrow did not open or no copy opened.
     */
    fun tryLoad(
        escrow: ByteArray,
        plugin: () -> Process,
        embedded: Pair<ByteArray, ByteArray>?,
        verifyKey: String? = SIGNING_KEY_B64,
        http: OkHttpClient? = null,
        base: String? = BASE,
        onSession: (YubiKeyUnlock.Session) -> Unit = {},
        onFetch: (String) -> Unit = {},
        onSnapshot: (String) -> Unit = {},
    ): Doc? {
        val session = YubiKeyUnlock.Session()
        onSession(session)
        val identity = try {
            session.unlock(plugin, escrow)
        } catch (e: YubiKeyUnlock.Failure) {
            return null
        }
        return load(identity, embedded, verifyKey, http, base, onFetch, onSnapshot)
    }

    /** The snapshot, then the published copy when it is newer; null when neither opened. */
    private fun load(
        identity: String,
        embedded: Pair<ByteArray, ByteArray>?,
        verifyKey: String?,
        http: OkHttpClient?,
        base: String?,
        onFetch: (String) -> Unit,
        onSnapshot: (String) -> Unit,
    ): Doc? {
        val key = verifyKey ?: SIGNING_KEY_B64
        var shown: Doc? = null
        if (embedded != null) {
            try {
                shown = open(embedded.first, embedded.second, identity, Source.SNAPSHOT, key)
                onSnapshot(label(shown.generated))
            } catch (e: Failure) {
                onSnapshot("unreadable")
            }
        }
        if (http != null && base != null) {
            onFetch("checking…")
            try {
                val (sealed, sig) = fetch(http, base)
                val f = open(sealed, sig, identity, Source.FETCHED, key)
                onFetch(label(f.generated))
                if (isNewer(f, shown)) shown = f
            } catch (e: Failure) {
                onFetch("refused")
            } catch (e: Exception) {
                onFetch("not reached")
            }
        }
        return shown
    }

    /** The age identity found in scanned or typed text, if any. */
    fun identityFrom(input: String): String? = Age.findIdentity(input)

    /** The verify key as a PEM public key. */
    fun signingKeyPem(verifyKeyB64: String = SIGNING_KEY_B64): String {
        // RFC 8410 SubjectPublicKeyInfo for Ed25519: 12 header bytes, then the raw key.
        val spki = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00) +
            Base64.getDecoder().decode(verifyKeyB64)
        // PEM bodies wrap at 64 characters per line.
        val body = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(spki)
        return "-----BEGIN PUBLIC KEY-----\n$body\n-----END PUBLIC KEY-----\n"
    }

    private fun embeddedResource(name: String): ByteArray? =
        Recover::class.java.getResourceAsStream("/recovery/$name")?.use { it.readBytes() }

    private fun fetchFile(base: String, http: OkHttpClient, name: String): ByteArray {
        // The no-cache header asks for a fresh copy, so a stale cached document is not taken for
        // the latest.
        val req = Request.Builder().url(base + name).header("Cache-Control", "no-cache").build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw Unreachable("media.recovery.example answered ${r.code} for $name")
            // A missing body is reported as Unreachable, the same as a failed status.
            return r.body?.bytes() ?: throw Unreachable("empty answer for $name")
        }
    }
}
