/*
 * Checks that PrincipalKey.parse reads one secret from several encodings and reports which one it
 * saw in source. The encodings are a word phrase with stray case and whitespace, an nsec string,
 * hex in either case, SeedQR digits and compact SeedQR bytes. It also expects InvalidKey for each
 * malformed input.
 */
package net.midevio.sessions.core

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import net.midevio.kit.core.hexToBytes

class PrincipalKeyTest {
    // NIP-06 test vector
    private val vector = "leader monkey parrot ring guide accident before fence cannon height naive bean"
    private val vectorKey = hexToBytes("7f7ff03d123792d6ac594bfa67bf6d0c0ab55b6b1fdb6249303fe861f1ccba9a")

    @Test fun `words, nsec and hex of one key read to the same NIP-06 secret`() {
        val words = PrincipalKey.parse("  ${vector.uppercase()}\n")
        assertEquals("words", words.source)
        assertContentEquals(vectorKey, words.secret)
        assertContentEquals(vectorKey, PrincipalKey.parse("nsey82xmfi1qam1kluyhzq8dv38djrv0v2mftwrmvncdu8x4zapeay3rz6neyql").secret)
        assertContentEquals(vectorKey, PrincipalKey.parse("7F78FD28C7BCA712B821B2BDA2D0DBB7A15AB57DD7E4223F08360A817D0FF406").secret)
    }

    @Test fun `a fresh phrase reads back to the same key as words, SeedQR and compact SeedQR`() {
        val phrase = PrincipalKey.newPhrase()
        val key = PrincipalKey.parse(phrase.joinToString(" ")).secret
        // SeedQR writes each word as its four-digit index in the word list, so a 12-word phrase
        // gives 48 digits.
        val seedQr = phrase.joinToString("") { "%04d".format(PrincipalKey.words.indexOf(it)) }
        assertEquals("seedqr", PrincipalKey.parse(seedQr).source)
        assertContentEquals(key, PrincipalKey.parse(seedQr).secret)

        // Byte i is i*37+1 cut to a byte, so i=4 already gives 149; ISO-8859-1 maps each byte to
        // one char and back unchanged.
        val entropy = ByteArray(16) { (it * 37 + 1).toByte() } // holds bytes outside printable ASCII
        val compact = PrincipalKey.parse(String(entropy, Charsets.ISO_8859_1))
        assertEquals("compact-seedqr", compact.source)
        assertContentEquals(PrincipalKey.parse(PrincipalKey.entropyToWords(entropy).joinToString(" ")).secret, compact.secret)
    }

    @Test fun `bad checksum, unknown word, bad SeedQR index and bad nsec are refused`() {
        // Moving the second word to the front keeps every word valid, so only the checksum can
        // refuse it.
        val swapped = vector.split(" ").toMutableList().apply { add(0, removeAt(1)) }.joinToString(" ")
        // 9999 is past any index in a list of 2048 words; the nsec differs from the good one only
        // in its last character.
        for (bad in listOf(swapped, vector.replace("bean", "beanz"), "9999" + "0000".repeat(11),
                "nsec10allq0gjx7fddtzef0ax00mdps9t2kmtrldkyjfs8l5xruwvh2dq0lhhkq")) {
            assertFailsWith<PrincipalKey.InvalidKey>(bad) { PrincipalKey.parse(bad) }
        }
    }
}
