package net.midevio.sessions.core

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import net.midevio.kit.core.Bech32
import net.midevio.kit.core.Secp256k1
import net.midevio.kit.core.hexToBytes

/**
 * The principal key: how one key arrives, from however it was written down.
 *
 * Several formats are understood: an nsec, 64 hex characters, a SeedQR
 * decimal digit string, a compact SeedQR, or the recovery words themselves.
 * Everything that can be read collapses to the same 32 bytes.
 *
 * From words the key is derived by BIP-39 then BIP-32, at m/44'/1237'/0'/0/0
 * (NIP-06). The word list, the compact-SeedQR expansion and the derivation are
 * written out here; only the bech32 reader and the curve come from crypto-kit.
 *
 * This is not a BIP-39 implementation in general: it reads only phrases of
 * 12, 15, 18, 21 or 24 words and refuses the rest.
 */
object PrincipalKey {

    /** The 2048-word BIP-39 English list, in index order. */
    val words: List<String> by lazy {
        checkNotNull(PrincipalKey::class.java.getResourceAsStream("/principal/bip39-english.txt")) {
            "BIP-39 word list missing"
        }.bufferedReader().useLines { lines ->
            lines.map { it.trim() }.filter { it.isNotEmpty() }.toList()
        }.also { check(it.size == 2048) }
    }

    data class Parsed(val secret: ByteArray, val source: String)

    class InvalidKey(message: String) : Exception(message)

    /**
     * Read whatever was scanned or pasted into a 32-byte key.
     *
     * An input starting with nsec1 is only ever read as an nsec; a 48- or
     * 96-digit string is read as SeedQR and an index of 2048 or more is
     * rejected; and something that is none of the understood shapes is
     * refused.
     */
    fun parse(input: String): Parsed {
        val raw = input.trim()
        if (raw.isEmpty()) throw InvalidKey("Nothing to read.")

        /**
         * Order matters. An nsec, then 64 hex characters, then 48 or 96 digits, then words, and
         * compact SeedQR last, since that test accepts almost any bytes.
         */
        if (raw.lowercase().startsWith("nsec1")) {
            // Lowercasing first lets an nsec written in capitals read the same as one in lower
            // case.
            val decoded = runCatching { Bech32.decode(raw.lowercase()) }.getOrNull()
                ?: throw InvalidKey("That nsec is not valid.")
            val (hrp, data) = decoded
            if (hrp != "nsec" || data.size != 32) throw InvalidKey("That nsec is not valid.")
            return Parsed(checkSecret(data), "nsec")
        }

        if (raw.length == 64 && raw.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
            return Parsed(checkSecret(hexToBytes(raw.lowercase())), "hex")
        }

        // SeedQR: each word is its list index written as four decimal digits.
        if (raw.all { it.isDigit() } && (raw.length == 48 || raw.length == 96)) {
            val phrase = raw.chunked(4).map { group ->
                val i = group.toInt()
                // Four digits can reach 9999, but the list only has indices 0 to 2047.
                if (i >= 2048) throw InvalidKey("That SeedQR is not valid.")
                words[i]
            }
            return Parsed(nip06(phrase), "seedqr")
        }

        // Word phrases of the accepted lengths, letters only.
        val tokens = raw.lowercase().split(Regex("\\s+"))
        /**
         * Letters alone pass here, and unknown words are then refused in checkPhrase.
         */
        if (tokens.size in setOf(12, 15, 18, 21, 24) && tokens.all { word ->
                word.all { it.isLetter() }
            }) return Parsed(nip06(tokens), "words")

        // Compact SeedQR carries the entropy itself, as the latin-1 bytes of the
        // untrimmed input, and holds at least one character outside printable ASCII.
        val latin1 = input.toByteArray(Charsets.ISO_8859_1)
        /**
         * The untrimmed input is used because raw entropy bytes may themselves be whitespace that
         * trim() would drop. Requiring a character outside printable ASCII keeps an ordinary 16-
         * or 32-character paste from being read as entropy.
         */
        if (latin1.size in setOf(16, 32) && input.any { it.code !in 32..126 }) {
            return Parsed(nip06(entropyToWords(latin1)), "compact-seedqr")
        }

        throw InvalidKey(
            "Not a key this app understands: scan the key card's QR, or paste an nsec or " +
                "the recovery words.",
        )
    }

    /**
     * A secp256k1 secret must lie in 1..n-1.
     */
    private fun checkSecret(b: ByteArray): ByteArray {
        val k = BigInteger(1, b)
        if (k.signum() == 0 || k >= Secp256k1.n) throw InvalidKey("That key is out of range.")
        return b
    }

    /** Entropy to words, from the BIP-39 construction. */
    fun entropyToWords(entropy: ByteArray): List<String> {
        require(entropy.size in setOf(16, 20, 24, 28, 32))
        // The checksum is entropy bits / 32, which equals bytes / 4. For example, 16 bytes give
        // 128 + 4 = 132 bits, which is 12 words of 11 bits.
        val checkBits = entropy.size / 4
        val bits = StringBuilder()
        for (b in entropy) bits.append(b.toInt().and(0xff).toString(2).padStart(8, '0'))
        val hash = MessageDigest.getInstance("SHA-256").digest(entropy)
        bits.append(hash[0].toInt().and(0xff).toString(2).padStart(8, '0').substring(0, checkBits))
        return bits.toString().chunked(11).map { words[it.toInt(2)] }
    }

    /** Fresh twelve recovery words from 16 bytes of entropy. */
    fun newPhrase(random: SecureRandom = SecureRandom()): List<String> {
        val entropy = ByteArray(16)
        random.nextBytes(entropy)
        return entropyToWords(entropy)
    }

    /** Check a phrase's words and its checksum, without deriving the key. */
    fun checkPhrase(phrase: List<String>) {
        val idx = phrase.map { w ->
            val i = words.indexOf(w)
            if (i < 0) throw InvalidKey("\"$w\" is not a recovery word.")
            i
        }
        val bits = idx.joinToString("") { Integer.toBinaryString(it).padStart(11, '0') }
        // Each word holds 11 bits, and the checksum is one bit per 32 bits of entropy, so it is a
        // 33rd of the total. For example, 12 words give 132 bits: 128 of entropy and 4 of
        // checksum.
        val checkBits = bits.length / 33
        val entropy = bits.substring(0, bits.length - checkBits).chunked(8)
            .map { it.toInt(2).toByte() }.toByteArray()
        val hash = MessageDigest.getInstance("SHA-256").digest(entropy)
        val expected = hash[0].toInt().and(0xff).toString(2).padStart(8, '0').substring(0, checkBits)
        if (bits.substring(bits.length - checkBits) != expected) {
            throw InvalidKey("Those words do not check out: one is wrong or out of order.")
        }
    }

    /**
     * Words to key: BIP-39's PBKDF2 over the mnemonic, then BIP-32 down the
     * NIP-06 path to the first account.
     */
    fun nip06(phrase: List<String>, passphrase: String = ""): ByteArray {
        checkPhrase(phrase)
        val mnemonic = Normalizer.normalize(phrase.joinToString(" "), Normalizer.Form.NFKD)
        val salt = Normalizer.normalize("mnemonic$passphrase", Normalizer.Form.NFKD)
        val pbkdf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512")
        // 2048 rounds of HMAC-SHA512 yield a 512-bit, 64-byte seed.
        val seed = pbkdf.generateSecret(
            PBEKeySpec(mnemonic.toCharArray(), salt.toByteArray(Charsets.UTF_8), 2048, 512),
        ).encoded

        // The left 32 bytes become the master key and the right 32 the chain code.
        var node = hmac512("Bitcoin seed".toByteArray(), seed)
        var k = node.copyOfRange(0, 32)
        var c = node.copyOfRange(32, 64)
        for (i in listOf(
            44L or 0x80000000L, 1237L or 0x80000000L, 0L or 0x80000000L, 0L, 0L,
        )) {
            // Hardened indices hash 0x00 followed by the private key, while the last two
            // unhardened levels hash the compressed public key.
            val data = if (i >= 0x80000000L) {
                byteArrayOf(0) + k + ser32(i)
            } else {
                compressedPub(k) + ser32(i)
            }
            node = hmac512(c, data)
            val il = BigInteger(1, node.copyOfRange(0, 32))
            // An IL of n or more gives no valid child at this index, and the phrase is refused
            // rather than skipping to the next index.
            if (il >= Secp256k1.n) throw InvalidKey("Derivation failed; use another key.")
            // The child key is (IL + parent key) mod n, and it must not be zero.
            k = Secp256k1.bytes32((il + BigInteger(1, k)).mod(Secp256k1.n))
                .also { candidate ->
                    if (BigInteger(1, candidate).signum() == 0)
                        throw InvalidKey("Derivation failed; use another key.")
                }
            c = node.copyOfRange(32, 64)
        }
        return k
    }

    /**
     * Big-endian, so 44 | 0x80000000 serialises as 80 00 00 2C.
     */
    private fun ser32(i: Long): ByteArray = byteArrayOf(
        (i ushr 24).toByte(), (i ushr 16).toByte(), (i ushr 8).toByte(), i.toByte(),
    )

    private fun compressedPub(k: ByteArray): ByteArray {
        val p = Secp256k1.mul(BigInteger(1, k), Secp256k1.G)!!
        // The 02 or 03 prefix records whether y is even or odd.
        val prefix: Byte = if (p.y.testBit(0)) 0x03 else 0x02
        return byteArrayOf(prefix) + Secp256k1.bytes32(p.x)
    }

    private fun hmac512(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA512").run {
            init(SecretKeySpec(key, "HmacSHA512"))
            doFinal(data)
        }
}
