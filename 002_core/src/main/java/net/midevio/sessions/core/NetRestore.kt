package net.midevio.sessions.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import net.midevio.kit.core.NostrEvents

/**
 * The kind-27305 network-restore requests: builds the unsigned events the signer authorizes,
 * checks what it signed, and picks the disks a restore uses.
 */
object NetRestore {
    const val KIND = 27305
    const val PURPOSE = "seq1-network-restore/1"
    const val TTL_SECS = 600L
    /** the smallest disk a restore may target */
    const val MIN_TARGET_BYTES = 16_000_000_000L

    /**
     * Only lowercase hex is accepted, so an uppercase hash is rejected.
     */
    private fun hex64(s: String) = s.length == 64 && s.all { it in '0'..'9' || it in 'a'..'f' }

    /** A disk serial: 1 to 64 ASCII letters, digits or `-_.`, and nothing else. */
    fun validSerial(s: String): Boolean =
        s.isNotEmpty() && s.length <= 64 &&
            s.all { (it.isLetterOrDigit() && it.code < 0x80) || it == '-' || it == '_' || it == '.' }

    /** The `27305` restore request. */
    data class Request(
        val host: String,
        val port: Int,
        val user: String,
        val hostKey: String,
        val targetSerial: String,
        val stickSerial: String,
        val image: String,
        val sha256: String,
        val bytes: Long,
        val stickPub: String,
    )

    private fun tagArray(tags: List<List<String>>): JsonArray =
        JsonArray(tags.map { t -> JsonArray(t.map { JsonPrimitive(it) }) })

    fun restoreTags(r: Request, challenge: String, expiration: Long, overrideHealthy: Boolean): JsonArray =
        tagArray(buildList {
            add(listOf("purpose", PURPOSE))
            add(listOf("step", "restore"))
            add(listOf("host", r.host))
            add(listOf("port", r.port.toString()))
            add(listOf("user", r.user))
            add(listOf("hostkey", r.hostKey))
            add(listOf("target", r.targetSerial))
            add(listOf("stick", r.stickSerial))
            add(listOf("image", r.image))
            add(listOf("sha256", r.sha256))
            add(listOf("bytes", r.bytes.toString()))
            add(listOf("stickkey", r.stickPub))
            add(listOf("challenge", challenge))
            add(listOf("expiration", expiration.toString()))
            // The override tag appears only when requested, and never as an "off" value.
            if (overrideHealthy) add(listOf("override", "healthy"))
        })

    fun unsignedRestore(pubkey: String, r: Request, challenge: String, createdAt: Long, overrideHealthy: Boolean): String {
        require(r.targetSerial != r.stickSerial) { "the restore disk and the image disk must differ" }
        require(validSerial(r.targetSerial) && validSerial(r.stickSerial)) { "unusable disk serial" }
        require(hex64(r.sha256) && hex64(r.stickPub)) { "image hash and stick key must be 64 lowercase hex" }
        require(r.hostKey.startsWith("SHA256:")) { "host key fingerprint must be SHA256:..." }
        require(listOf(r.host, r.user, r.image, challenge).all { Rescue.printable(it) }) { "values must be printable ASCII" }
        return buildJsonObject {
            put("pubkey", pubkey)
            put("created_at", createdAt)
            put("kind", KIND)
            // The expiration is createdAt + 600; for example, created at 1000 expires at 1600.
            put("tags", restoreTags(r, challenge, createdAt + TTL_SECS, overrideHealthy))
            put("content", "Restore SEQ1 onto ${r.host}: ERASE disk ${r.targetSerial}, image on disk ${r.stickSerial}")
        }.toString()
    }

    fun unsignedRescue(pubkey: String, server: String, challenge: String, createdAt: Long, overrideHealthy: Boolean): String {
        require(Rescue.printable(server) && Rescue.printable(challenge)) { "server and challenge must be printable ASCII" }
        return buildJsonObject {
            put("pubkey", pubkey)
            put("created_at", createdAt)
            put("kind", KIND)
            put("tags", tagArray(buildList {
                add(listOf("purpose", PURPOSE))
                add(listOf("step", "rescue"))
                add(listOf("host", server))
                add(listOf("challenge", challenge))
                add(listOf("expiration", (createdAt + TTL_SECS).toString()))
                if (overrideHealthy) add(listOf("override", "healthy"))
            }))
            put("content", "Put $server into Hetzner rescue and restart it")
        }.toString()
    }

    /** The signer must have signed exactly what we built. */
    fun checkSigned(signedJson: String, unsignedJson: String): JsonObject {
        // Any extra fields the signer adds, such as id and sig, are allowed; only the five fields
        // we built must match exactly.
        val s = runCatching { json.parseToJsonElement(signedJson).jsonObject }.getOrElse { error("The signer returned something that is not an event.") }
        val u = json.parseToJsonElement(unsignedJson).jsonObject
        for (k in listOf("pubkey", "created_at", "kind", "tags", "content"))
            // JsonElement equality is structural, so reordered, added or dropped tags count as a
            // change. This is why the tag order in restoreTags must stay fixed.
            check(s[k] == u[k]) { "The signer changed the request ($k). Not sent." }
        // This runs after the equality checks, so the verified fields are the ones we built. A
        // missing id or sig becomes an empty string and fails verification rather than throwing.
        check(
            NostrEvents.verify(
                s["pubkey"]!!.jsonPrimitive.content, s["created_at"]!!.jsonPrimitive.longOrNull ?: -1L,
                KIND, s["tags"]!!.jsonArray, s["content"]!!.jsonPrimitive.content,
                s["id"]?.jsonPrimitive?.contentOrNull.orEmpty(), s["sig"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            )
        ) { "The signed request does not verify. Not sent." }
        return s
    }

    /** The largest usable disk big enough to restore onto, and the smallest other usable disk that holds the image. */
    fun suggest(disks: List<Disk>, imageBytes: Long): Pair<Disk?, Disk?> {
        val usable = disks.filter { it.usable }
        val target = usable.filter { it.bytes >= MIN_TARGET_BYTES }.maxByOrNull { it.bytes }
        // The target is excluded so both roles never get the same disk. The smallest fitting disk
        // is chosen, leaving larger ones for the target. With no target, any usable disk may still
        // be the stick.
        val stick = usable.filter { it != target && it.bytes >= imageBytes }.minByOrNull { it.bytes }
        return target to stick
    }

    /** One block device. */
    data class Disk(val path: String, val bytes: Long, val model: String, val serial: String, val mounted: Boolean) {
        /**
         * This is decimal and truncating: 15_999_999_999 bytes shows as 15.
         */
        val gb get() = bytes / 1_000_000_000L
        /**
         * A disk whose serial fails validSerial can never be used, because unsignedRestore would
         * reject it.
         */
        val usable get() = validSerial(serial) && !mounted
    }

    /** Why this pair of disks can't be used, or `null` if it can. */
    fun pairProblem(target: Disk?, stick: Disk?, imageBytes: Long): String? = when {
        target == null -> "Pick the disk to restore onto."
        stick == null -> "Pick the disk that holds the restore image while it installs."
        // This compares serials, not whole Disk values, to match the serial check in
        // unsignedRestore.
        target.serial == stick.serial -> "The restore disk and the image disk must be different disks."
        !(target.usable && stick.usable) -> "That disk is in use or has no serial number."
        target.bytes < MIN_TARGET_BYTES -> "The restore disk must be at least 16 GB."
        stick.bytes < imageBytes -> "The image disk is smaller than the restore image."
        else -> null
    }
}
