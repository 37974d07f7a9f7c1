// Stand-in for the kit's NostrEvents (net.midevio.kit.core), written from its callers: core/Rescue.kt,
// StickKey.kt, BoxRecovery.kt, NetRestore.kt, SignStatement.kt and app/recover/RestoreImage.kt verify
// signed events; the kit's own signers (DeviceKey, NIP-46) compute ids and sign. NIP-01 ids, BIP-340 signatures.
package net.midevio.kit.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** Nostr events (NIP-01): ids, signing and verification. */
object NostrEvents {

    /** True when [id] is the event's NIP-01 id and [sig] a valid BIP-340 signature of it by [pubkey]; false on any malformed field. */
    fun verify(
        pubkey: String,
        createdAt: Long,
        kind: Int,
        tags: JsonArray,
        content: String,
        id: String,
        sig: String,
    ): Boolean = runCatching {
        val want = eventId(pubkey, createdAt, kind, tags, content)
        if (id != want) return@runCatching false
        Secp256k1.schnorrVerify(hexToBytes(sig), hexToBytes(want), hexToBytes(pubkey))
    }.getOrDefault(false)

    /** The NIP-01 id: lower-case hex SHA-256 of `[0,pubkey,created_at,kind,tags,content]` serialized compactly. */
    fun eventId(pubkey: String, createdAt: Long, kind: Int, tags: JsonArray, content: String): String {
        val sb = StringBuilder("[0,")
        quote(pubkey, sb)
        sb.append(',').append(createdAt).append(',').append(kind).append(',')
        write(tags, sb)
        sb.append(',')
        quote(content, sb)
        sb.append(']')
        return sha256(sb.toString().toByteArray(Charsets.UTF_8)).toHex()
    }

    /**
     * Signs an unsigned event given as JSON text with [secret]: fills `pubkey` and `created_at` when
     * absent, then `id` and `sig`, and returns the signed event's JSON text.
     */
    fun sign(unsignedEventJson: String, secret: ByteArray): String {
        val ev = Json.parseToJsonElement(unsignedEventJson).jsonObject
        val pubkey = ev["pubkey"]?.jsonPrimitive?.content ?: Secp256k1.xOnlyPublicKey(secret).toHex()
        val createdAt = ev["created_at"]?.jsonPrimitive?.long ?: (System.currentTimeMillis() / 1000)
        val kind = ev["kind"]!!.jsonPrimitive.int
        val tags = ev["tags"]?.jsonArray ?: JsonArray(emptyList())
        val content = ev["content"]?.jsonPrimitive?.content ?: ""
        val id = eventId(pubkey, createdAt, kind, tags, content)
        val sig = Secp256k1.schnorrSign(hexToBytes(id), secret).toHex()
        return buildJsonObject {
            put("id", JsonPrimitive(id))
            put("pubkey", JsonPrimitive(pubkey))
            put("created_at", JsonPrimitive(createdAt))
            put("kind", JsonPrimitive(kind))
            put("tags", tags)
            put("content", JsonPrimitive(content))
            for ((k, v) in ev) if (k !in setOf("id", "pubkey", "created_at", "kind", "tags", "content", "sig")) put(k, v)
            put("sig", JsonPrimitive(sig))
        }.toString()
    }

    private fun write(e: JsonElement, sb: StringBuilder) {
        when (e) {
            is JsonArray -> {
                sb.append('[')
                e.forEachIndexed { i, x -> if (i > 0) sb.append(','); write(x, sb) }
                sb.append(']')
            }
            is JsonObject -> {
                sb.append('{')
                e.entries.forEachIndexed { i, (k, v) -> if (i > 0) sb.append(','); quote(k, sb); sb.append(':'); write(v, sb) }
                sb.append('}')
            }
            is JsonNull -> sb.append("null")
            is JsonPrimitive -> if (e.isString) quote(e.content, sb) else sb.append(e.content)
        }
    }

    /** NIP-01 string escaping: \n \" \\ \r \t \b \f, other control characters as \u00XX, everything else as is. */
    private fun quote(s: String, sb: StringBuilder) {
        sb.append('"')
        for (c in s) when (c) {
            '\n' -> sb.append("\\n")
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            '\b' -> sb.append("\\b")
            '\u000c' -> sb.append("\\f")
            else -> if (c < ' ') sb.append("\\u%04x".format(c.code)) else sb.append(c)
        }
        sb.append('"')
    }
}
