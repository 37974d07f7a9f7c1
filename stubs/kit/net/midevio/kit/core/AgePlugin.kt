// Stand-in for the kit's AgePlugin (net.midevio.kit.core), written from its callers: app/recover/YubiKeyUnlock.kt
// runs `age-plugin-yubikey --age-plugin=identity-v1` and speaks the age plugin protocol
// (https://c2sp.org/age-plugin, identity-v1) to it over the process's stdin/stdout to unwrap a file key.
package net.midevio.kit.core

import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The client side of the age plugin protocol's `identity-v1` state machine, and age-plugin-yubikey's formats. */
object AgePlugin {
    /** How the plugin's requests reach the person. */
    interface Ui {
        /** `msg`: show [text]. */
        fun message(text: String)

        /** `confirm`: true for the [yes] choice, false for [no] (or when there is no [no] and the request is declined). */
        fun confirm(text: String, yes: String, no: String?): Boolean

        /** `request-secret`: the secret (a PIN), or null to decline. */
        fun requestSecret(prompt: String): String?

        /** `error`: [kind] is `identity`, `stanza` or `internal`. */
        fun error(kind: String, text: String)
    }

    /** What the plugin sent: the file key, or null when it sent none. */
    class Result(val fileKey: ByteArray?)

    private const val STANZA = "piv-p256"

    /** The 4-byte recipient tag of the first `piv-p256` stanza (the key a YubiKey file is locked to), or null. */
    fun yubikeyTag(stanzas: List<Age.Stanza>): ByteArray? = stanzas.firstNotNullOfOrNull { s ->
        if (s.tag != STANZA || s.args.size != 2) null
        else runCatching { Age.b64Decode(s.args[0]) }.getOrNull()?.takeIf { it.size == 4 }
    }

    /**
     * The age-plugin-yubikey identity (`AGE-PLUGIN-YUBIKEY-1…`) for the key with recipient [tag] in retired
     * PIV slot number [slot] (1..20, PIV slot 0x82..0x95) of the YubiKey with [serial]: Bech32 of the
     * serial (u32 little-endian), the slot byte and the tag.
     */
    fun yubikeyIdentity(serial: Long, slot: Int, tag: ByteArray): String {
        val b = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(serial.toInt()).put((0x81 + slot).toByte()).put(tag, 0, 4)
        return Bech32.encode("age-plugin-yubikey-", b.array()).uppercase()
    }

    /**
     * Runs the identity-v1 exchange for one file: sends [identity] and all [stanzas] (as file 0), then answers
     * the plugin's requests through [ui] until it says `done`. [input] is the plugin's stdout, [output] its stdin.
     */
    fun unwrap(input: InputStream, output: OutputStream, identity: String, stanzas: List<Age.Stanza>, ui: Ui): Result {
        write(output, listOf("add-identity", identity))
        for (s in stanzas) write(output, listOf("recipient-stanza", "0", s.tag) + s.args, s.body)
        write(output, listOf("done"))

        var fileKey: ByteArray? = null
        while (true) {
            val (args, body) = read(input)
            val text = String(body, Charsets.UTF_8)
            when (args[0]) {
                "done" -> return Result(fileKey)
                "msg" -> { ui.message(text); write(output, listOf("ok")) }
                "confirm" -> {
                    val yes = String(Age.b64Decode(args[1]), Charsets.UTF_8)
                    val no = args.getOrNull(2)?.let { String(Age.b64Decode(it), Charsets.UTF_8) }
                    val ok = ui.confirm(text, yes, no)
                    write(output, if (ok) listOf("ok", "yes") else if (no != null) listOf("ok", "no") else listOf("fail"))
                }
                "request-secret" -> {
                    val secret = ui.requestSecret(text)
                    if (secret != null) write(output, listOf("ok"), secret.toByteArray(Charsets.UTF_8))
                    else write(output, listOf("fail"))
                }
                "request-public" -> write(output, listOf("fail"))
                "file-key" -> { if (args.getOrNull(1) == "0") fileKey = body; write(output, listOf("ok")) }
                "error" -> { ui.error(args.getOrElse(1) { "internal" }, text); write(output, listOf("ok")) }
                else -> write(output, listOf("unsupported"))
            }
        }
    }

    /** Writes one stanza: `-> args…`, then the body in base64 lines of 64 columns, ending with a short line. */
    private fun write(out: OutputStream, args: List<String>, body: ByteArray = ByteArray(0)) {
        val sb = StringBuilder("-> ").append(args.joinToString(" ")).append('\n')
        val b64 = Age.b64Encode(body)
        var i = 0
        while (true) {
            val end = minOf(i + 64, b64.length)
            sb.append(b64, i, end).append('\n')
            if (end - i < 64) break
            i = end
        }
        out.write(sb.toString().toByteArray(Charsets.US_ASCII))
        out.flush()
    }

    /** Reads one stanza: its arguments (the command first) and its body. */
    private fun read(input: InputStream): Pair<List<String>, ByteArray> {
        val head = readLine(input)
        if (!head.startsWith("-> ")) throw Age.AgeException("plugin sent a malformed line: ${head.take(40)}")
        val body = java.io.ByteArrayOutputStream()
        while (true) {
            val l = readLine(input)
            body.write(Age.b64Decode(l))
            if (l.length < 64) break
        }
        return head.substring(3).split(' ') to body.toByteArray()
    }

    private fun readLine(input: InputStream): String {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) throw EOFException("the plugin closed its output")
            if (c == '\n'.code) return sb.toString()
            sb.append(c.toChar())
        }
    }
}
