package net.midevio.sessions.app.recover

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

import net.midevio.kit.core.Ed25519
import net.midevio.kit.core.NostrEvents

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Trusted fetch and resumable download of the restore image.
 *
 * Two feeds are published, the server stick ([BASE]) and the Mac VM ([BASE_ARM64]). Each has its
 * own pointer and manifest, both signed with the same ed25519 root key, which is never taken from
 * the network. Three rules hold:
 *
 *  1. Every pointer and manifest is signature-checked before any of its content is used.
 *
 *  2. A Nostr co-signature event (kind [COSIGN_KIND], purpose [COSIGN_PURPOSE]) signed by the
 *     signed-in account must verify and commit to the exact manifest bytes before anything is held.
 *
 *  3. Nothing replaces the held image until every check has passed. A failure leaves the verified
 *     copy usable offline; a half-finished download keeps its prefix and resumes. Only a fully
 *     sha256-verified file is promoted to "current".
 *
 * The previous hold is moved to "previous" during promotion and removed once the new copy is in place.
 */
object RestoreImage {

    // Both feeds are verified against the same root key.
    const val BASE       = "https://media.northwind.example/dr/restore-image/"
    const val BASE_ARM64 = "https://media.northwind.example/dr/restore-image-arm64/"
    const val POINTER    = "current.json"

    const val VERIFY_MARKER = "SESSIONS-RESTORE-STICK-2026-10-10"

    // Upper bound on the signed image size.
    const val MAX_IMAGE_BYTES = 2L * 1024 * 1024 * 1024

    /** Which published target an image is for. */
    enum class Arch(val base: String, val dirName: String, val label: String) {
        AMD64(BASE, "restore-image", "server stick"),
        ARM64(BASE_ARM64, "restore-image-arm64", "Mac VM"),
    }

    /** The pointer as verified — never the raw response. */
    data class Pointer(
        val version: String,
        val image: String,
        val manifest: String,
        val sha256: String,
        val publishedAt: String,
        val bytes: Long,
        /** File name of the co-signature event, named inside the signed pointer; null when the
         *  pointer does not name one yet. */
        val cosign: String? = null,
    )

    /** Read an optional string field; null when absent or not a string. Throws when the field is not a primitive. */
    private fun str(obj: JsonObject, k: String): String? {
        val el = obj[k] ?: return null
        val prim = el.jsonPrimitive
        return if (prim.isString) prim.content else null
    }
    private fun sigOk(data: ByteArray, sigB64: ByteArray, key: String): Boolean = runCatching {
        val raw = Base64.getDecoder().decode(key)
        // Decoding and verification errors all read as a bad signature. The trim accepts a
        // trailing newline in the .sig file.
        val sig = Base64.getDecoder().decode(String(sigB64, Charsets.US_ASCII).trim())
        Ed25519.verify(raw, data, sig)
    }.getOrDefault(false)

    /**
     * The root signature over the pointer must hold before a byte of it is parsed. A bad signature,
     * unparseable bytes, missing fields and unsafe file names are all refused as [Untrusted].
     */
    fun verifyPointer(pointer: ByteArray, sig: ByteArray, key: String = "ga2dzlHJZyyOE/bOEz8M4MbzEoFRMwTzflZkn+zY7HM="): Pointer {
        // The signature covers the raw bytes, so it is checked before any parsing of untrusted
        // input.
        if (!sigOk(pointer, sig, key))
            throw Untrusted("The restore image list is not signed by Northwind. Do not use it; keep the copy you have.")
        val o = runCatching { json.parseToJsonElement(String(pointer, Charsets.UTF_8)).jsonObject }.getOrNull()
            ?: throw Untrusted("The restore image list is unreadable. Keep the copy you have.")
        val image = str(o, "image"); val manifest = str(o, "manifest")
        // The sha is lowercased before the SHA regex, so uppercase hex in the pointer is accepted
        // and stored in lowercase.
        val sha = str(o, "image_sha256")?.lowercase(); val version = str(o, "version")
        if (image == null || manifest == null || sha == null || version == null)
            throw Untrusted("The restore image list is incomplete. Keep the copy you have.")
        val cosign = str(o, "cosign")
        // SAFE_NAME allows no slash and no leading dot, so the named files resolve directly under
        // the feed base and the hold directory.
        if (!SAFE_NAME.matches(image) || !SAFE_NAME.matches(manifest) || !SHA.matches(sha) ||
            (cosign != null && !SAFE_NAME.matches(cosign)))
            throw Untrusted("The restore image list names an unsafe file. Keep the copy you have.")
        // bytes stays 0 until verifyManifest supplies the signed size.
        return Pointer(version, image, manifest, sha,
            publishedAt = str(o, "published_at") ?: "", bytes = 0,
            cosign = cosign)
    }

    /**
     * Check the manifest bytes against the pointer, returning the pointer enriched with the
     * manifest's byte size. A manifest not marked complete is refused.
     */
    fun verifyManifest(
        p: Pointer,
        manifest: ByteArray,
        sig: ByteArray,
        key: String = "ga2dzlHJZyyOE/bOEz8M4MbzEoFRMwTzflZkn+zY7HM=",
        arch: Arch = Arch.AMD64,
    ): Pointer {
        if (!sigOk(manifest, sig, key))
            throw Untrusted("The restore image description is not signed by Northwind. Keep the copy you have.")
        val o = runCatching { json.parseToJsonElement(String(manifest, Charsets.UTF_8)).jsonObject }.getOrNull()
            ?: throw Untrusted("The restore image description is unreadable. Keep the copy you have.")
        val complete = o["complete"]?.jsonPrimitive?.booleanOrNull == true
        if (!complete)
            throw Untrusted("The published restore image is not finished. Keep the copy you have.")
        // The signed arch pins this manifest to the feed it came from: the root key is shared across
        // feeds, so without this a manifest for one machine could be accepted from the other feed.
        val archArch = str(o, "arch") ?: "amd64"
        if (archArch != arch.name.lowercase())
            throw Untrusted("The restore image is for a different kind of machine than this feed. Keep the copy you have.")
        val image = str(o, "image_file")
        if (image != p.image ||
            str(o, "image_sha256")?.lowercase() != p.sha256 || str(o, "version") != p.version)
            throw Untrusted("The restore image description does not match the list. Keep the copy you have.")
        // A missing or non-numeric size becomes 0 and is refused below.
        val bytes = o["image_bytes"]?.jsonPrimitive?.longOrNull ?: 0L
        if (bytes <= 0 || bytes > MAX_IMAGE_BYTES)
            throw Untrusted("The restore image has an impossible size. Keep the copy you have.")
        return p.copy(bytes = bytes)
    }

    /** Value of the first tag named [name], or null. */
    private fun JsonArray.tag(name: String): String? =
        mapNotNull { (it as? JsonArray)?.map { e -> e.jsonPrimitive.content } }
            .firstOrNull { it.size >= 2 && it[0] == name }?.get(1)

    /**
     * Verify the co-signature: a valid Nostr event signature (via [NostrEvents]) by [pubkey], tagged
     * with [COSIGN_PURPOSE], and committed to the exact manifest bytes that were authenticated.
     */
    fun verifyCosign(event: ByteArray, manifest: ByteArray, pubkey: String?) {
        if (pubkey.isNullOrBlank())
            throw Untrusted("Sign in to Sessions once so it can check Alex's co-signature on the restore image.")
        val ev = runCatching { json.parseToJsonElement(String(event, Charsets.UTF_8)).jsonObject }.getOrNull()
            ?: throw Untrusted("Alex's co-signature on the restore image is unreadable. Keep the copy you have.")
        val tags = ev["tags"] as? JsonArray
            ?: throw Untrusted("Alex's co-signature is incomplete. Keep the copy you have.")
        val kind = ev["kind"]?.jsonPrimitive?.longOrNull
        val createdAt = ev["created_at"]?.jsonPrimitive?.longOrNull
        val evPub = str(ev, "pubkey")?.lowercase(); val id = str(ev, "id"); val sig = str(ev, "sig")
        val content = str(ev, "content")
        if (kind == null || kind != COSIGN_KIND.toLong() || createdAt == null ||
            evPub == null || id == null || sig == null || content == null)
            throw Untrusted("Alex's co-signature is incomplete. Keep the copy you have.")
        // The signer must be the account this device signs in as.
        if (evPub != pubkey.lowercase())
            throw Untrusted("The restore image is co-signed by someone other than you. Do not use it; keep the copy you have.")
        // The event signature is checked before its tags are trusted for purpose or hash.
        if (!NostrEvents.verify(evPub, createdAt, kind.toInt(), tags, content, id, sig))
            throw Untrusted("Alex's co-signature on the restore image does not verify. Do not use it; keep the copy you have.")
        if (tags.tag("purpose") != COSIGN_PURPOSE)
            throw Untrusted("Alex's co-signature is for something else. Keep the copy you have.")
        // Lowercase hex of the exact manifest bytes. Any reformatting of the manifest breaks the
        // match.
        val manifestSha = MessageDigest.getInstance("SHA-256").digest(manifest)
            .joinToString("") { "%02x".format(it) }
        if (tags.tag("x")?.lowercase() != manifestSha)
            throw Untrusted("Alex's co-signature is for a different restore image. Keep the copy you have.")
    }

    /** Streaming sha256 with a byte cap. Never loads the whole image into memory. */
    fun sha256(input: InputStream, limit: Long = MAX_IMAGE_BYTES, onBytes: (Long) -> Unit = {}): Pair<String, Long> {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(65536); var total = 0L
        while (true) {
            val n = input.read(buf); if (n < 0) break
            total += n
            // The running total is checked before hashing, so the read stops one buffer past the
            // limit. Exactly limit bytes passes.
            if (total > limit) throw Untrusted("The restore image is larger than its signed size.")
            md.update(buf, 0, n); onBytes(total)
        }
        return md.digest().joinToString("") { "%02x".format(it) } to total
    }

    // --- the hold ----------------------------------------------------------------------

    /** Which architecture a feed root serves: [BASE_ARM64] is ARM64, anything else AMD64. */
    fun archOf(base: String): Arch = if (base == Arch.ARM64.base) Arch.ARM64 else Arch.AMD64

    /** The hold root for [arch] under [storage]. */
    fun dir(storage: File, arch: Arch = Arch.AMD64) = File(storage, arch.dirName)

    /** A process killed between the two promotion renames leaves `current/` missing while
     *  `previous/` holds the verified copy — restore it before anything reads the hold. */
    private fun heal(root: File) {
        val cur = File(root, "current"); val prev = File(root, "previous")
        // heal only acts when current is gone, so a complete hold is never overwritten by
        // previous.
        if (!cur.isDirectory && prev.isDirectory) prev.renameTo(cur)
    }

    /**
     * The held pointer, if its signed files and co-signature still verify. Never throws — any
     * failure reads as "not held". The image file itself is not re-hashed here.
     */
    fun held(storage: File, pubkey: String?, key: String = "ga2dzlHJZyyOE/bOEz8M4MbzEoFRMwTzflZkn+zY7HM=", arch: Arch = Arch.AMD64): Pointer? =
        runCatching { val root = dir(storage, arch); heal(root); readHeld(File(root, "current"), pubkey, key, arch) }.getOrNull()

    /**
     * All three layers on a hold directory — the signed pointer, the signed manifest it names, and
     * the co-signature against that manifest's exact bytes.
     */
    private fun readHeld(d: File, pubkey: String?, key: String, arch: Arch): Pointer {
        // The manifest is read once and those same bytes go to both verifyManifest and
        // verifyCosign. Both checks therefore cover identical content.
        val manifest = File(d, MANIFEST_FILE).readBytes()
        val p = verifyManifest(
            verifyPointer(File(d, POINTER_FILE).readBytes(), File(d, POINTER_SIG_FILE).readBytes(), key),
            manifest, File(d, MANIFEST_SIG_FILE).readBytes(), key, arch,
        )
        val cs = File(d, COSIGN_FILE)
        if (!cs.isFile) throw Untrusted("The restore image on this device has no co-signature from Alex. Connect to Wi-Fi and tap Fetch now.")
        verifyCosign(cs.readBytes(), manifest, pubkey)
        return p
    }

    /** The hold with the image file re-hashed against its signed sha256. Null when nothing is held. */
    fun verifyCached(storage: File, pubkey: String?, key: String = "ga2dzlHJZyyOE/bOEz8M4MbzEoFRMwTzflZkn+zY7HM=", arch: Arch = Arch.AMD64, onBytes: (Long) -> Unit = {}): Cached? {
        val root = dir(storage, arch); heal(root); val d = File(root, "current")
        // A missing pointer file means nothing is held, and the caller gets null rather than an
        // error.
        if (!File(d, POINTER_FILE).isFile) return null
        // A hold file that cannot be read is reported as damage, not as "no hold".
        val p: Pointer
        // Only read failures become "damaged". An Untrusted from the checks propagates with its
        // own message.
        try { p = readHeld(d, pubkey, key, arch) } catch (e: IOException) {
            throw Untrusted("The restore image on this device is damaged. Connect to Wi-Fi and open Recover again to fetch a fresh copy.")
        }
        val img = File(d, IMAGE_FILE)
        // The length check is cheap and runs before the full hash.
        if (!img.isFile || img.length() != p.bytes)
            throw Untrusted("The restore image on this device is damaged. Connect to Wi-Fi and open Recover again to fetch a fresh copy.")
        // The signed size is the hashing limit, so a file that grows during hashing is refused.
        if (img.inputStream().use { sha256(it, p.bytes, onBytes).first } != p.sha256)
            throw Untrusted("The restore image on this device does not match its signature. Connect to Wi-Fi and open Recover again to fetch a fresh copy.")
        return Cached(p, img)
    }

    /**
     * Obtain and hold the latest verified image. The pointer, the manifest it names and the
     * co-signature are authenticated BEFORE the download starts, the download is hashed, and only
     * then does it replace the hold. Returns [Outcome.Unchanged] without downloading when the
     * published sha is already held.
     */
    fun refresh(
        storage: File,
        http: OkHttpClient,
        pubkey: String?,
        base: String = BASE,
        key: String = "ga2dzlHJZyyOE/bOEz8M4MbzEoFRMwTzflZkn+zY7HM=",
        onProgress: (Progress) -> Unit = {},
    ): Outcome {
        onProgress(Progress.Checking)
        val pointerBytes = fetchSmall(http, base, POINTER)
        val pointerSig = fetchSmall(http, base, "$POINTER.sig")
        val pointer = verifyPointer(pointerBytes, pointerSig, key)
        val arch = archOf(base)
        val cur = held(storage, pubkey, key, arch)
        // held() does not re-hash the image, so Unchanged trusts the held file's integrity.
        if (cur != null && cur.sha256 == pointer.sha256) return Outcome.Unchanged(cur)

        // A pointer without a co-signature name is not a failure: the co-signature is not yet
        // published. The hold and any partial download are left untouched.
        val cosignName = pointer.cosign ?: throw AwaitingCosign()

        val manifest = fetchSmall(http, base, pointer.manifest)
        val manifestSig = fetchSmall(http, base, "${pointer.manifest}.sig")
        val p = verifyManifest(pointer, manifest, manifestSig, key, arch)

        // All layers verify before the download starts.
        val cosign = fetchSmall(http, base, cosignName)
        verifyCosign(cosign, manifest, pubkey)

        // heal runs before any slot is touched, so a promotion interrupted earlier does not lose
        // the verified copy.
        val root = dir(storage, arch).apply { mkdirs(); heal(this) }
        // One partial at a time, named by its target's sha256; anything else is a stale target.
        val partialDir = File(root, "partial").apply { mkdirs() }
        val part = File(partialDir, "${p.sha256}.img")
        // Only the partial for the current target sha survives, so a resume never appends to bytes
        // of a different image.
        partialDir.listFiles()?.filter { it != part }?.forEach { it.delete() }

        download(http, base + p.image, part, p.bytes, onProgress)
        onProgress(Progress.Verifying(0, p.bytes))
        val sha = part.inputStream().use { s -> sha256(s, p.bytes) { onProgress(Progress.Verifying(it, p.bytes)) }.first }
        // part is deleted on a mismatch. Otherwise the next run would resume onto bad bytes and
        // fail again.
        if (sha != p.sha256) {
            // The resume bytes are discarded, and the hold is untouched.
            part.delete()
            throw Untrusted("The downloaded restore image does not match its signature. Keep the copy you have; it downloads again from the start next time.")
        }

        // Promote through a staging directory.
        val incoming = File(root, "incoming").apply { deleteRecursively(); mkdirs() }
        try {
            // renameTo moves the verified bytes without copying them. It returns false rather than
            // throwing, hence the check.
            if (!part.renameTo(File(incoming, IMAGE_FILE)))
                throw Untrusted("Could not store the new restore image. Keep the copy you have.")
            File(incoming, POINTER_FILE).writeBytes(pointerBytes)
            File(incoming, POINTER_SIG_FILE).writeBytes(pointerSig)
            File(incoming, MANIFEST_FILE).writeBytes(manifest)
            File(incoming, MANIFEST_SIG_FILE).writeBytes(manifestSig)
            File(incoming, COSIGN_FILE).writeBytes(cosign)
            val cur = File(root, "current"); val prev = File(root, "previous")
            // Move the current copy aside, put the new one in place, and restore the old one
            // if that fails, so both slots are never empty while a verified copy exists.
            prev.deleteRecursively()
            // On the first fetch current does not exist yet, so there is nothing to set aside.
            if (cur.isDirectory && !cur.renameTo(prev))
                throw Untrusted("Could not set the old restore image aside. Keep the copy you have.")
            if (!incoming.renameTo(cur)) {
                // If this rename also fails, current stays missing while previous holds the copy,
                // and heal restores it on the next read.
                prev.renameTo(cur) // restore the verified copy before reporting
                throw Untrusted("Could not store the new restore image. Keep the copy you have.")
            }
            // previous is only removed after the new current is in place.
            prev.deleteRecursively()
            return Outcome.Updated(p)
        } finally {
            // No-op after a successful promotion (renamed away); scrubs the staging dir on failure.
            incoming.deleteRecursively()
        }
    }

    /**
     * Stream [url] into [part] with resume. A connection drop keeps every byte already on disk and
     * resumes via HTTP Range after a backoff; [MAX_IDLE_ATTEMPTS] consecutive attempts without
     * progress end in [Unreachable]. Any attempt that adds bytes resets that count.
     */
    internal fun download(
        http: OkHttpClient, url: String, part: File, size: Long,
        onProgress: (Progress) -> Unit, sleep: (Long) -> Unit = { Thread.sleep(it) },
    ) {
        // Only a read stall aborts an attempt; there is no cap on the whole call.
        val client = http.newBuilder()
            .readTimeout(STALL_SECS, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .build()
        // A prefix longer than the signed size cannot be a resume point: start over.
        if (part.length() > size) part.delete()
        var idle = 0
        // The loop is driven only by the on-disk length, so a process restart resumes from
        // wherever the last synced write ended.
        while (part.length() < size) {
            val from = part.length()
            val req = Request.Builder().url(url).apply {
                // The Range header is sent only when a prefix exists. An empty file asks for the
                // whole image.
                if (from > 0) header("Range", "bytes=$from-")
            }.build()
            val before = from
            try {
                client.newCall(req).execute().use { r ->
                    val append = when {
                        // A 206 is appended only when its Content-Range starts at exactly the
                        // offset asked for. A 206 for any other offset falls through to the
                        // IOException branch and is retried, so bytes never land at the wrong
                        // position.
                        r.code == 206 && r.header("Content-Range")?.startsWith("bytes $from-") == true -> true
                        // A 416 only counts when a prefix was requested. Returning from use writes
                        // nothing, so the no-progress check after the try ends the call with
                        // Unreachable while the prefix is kept.
                        from > 0 && r.code == 416 -> return@use // range at/after EOF: the prefix IS the image; sha decides
                        // Because append is false here, the FileOutputStream below truncates the
                        // file and done restarts at 0, which drops the old prefix.
                        r.code == 200 -> false // no Range support: whole image, start over
                        r.code == 404 -> throw Unreachable("The restore image is no longer on media.northwind.example. Tap Fetch now again in a few minutes.")
                        else -> throw IOException("media.northwind.example answered ${r.code}")
                    }
                    val body = r.body ?: throw IOException("empty image")
                    var done = if (append) from else 0L
                    var lastReport = 0L
                    val start = System.nanoTime()
                    val startDone = done // rate counts only this attempt's bytes
                    FileOutputStream(part, /* append = */ append).use { out ->
                        body.byteStream().use { input ->
                            val buf = ByteArray(65536)
                            while (true) {
                                val n = input.read(buf); if (n < 0) break
                                done += n
                                // Checked before the write, so the file never grows past the
                                // signed size. Exactly size bytes is accepted.
                                if (done > size) {
                                    // Discard the oversized partial so the next run starts clean.
                                    out.close(); part.delete()
                                    throw Untrusted("The downloaded restore image is larger than its signed size. Keep the copy you have; it downloads again from the start next time.")
                                }
                                out.write(buf, 0, n)
                                // Report progress at most every quarter-second.
                                val now = System.nanoTime()
                                if (now - lastReport > 250_000_000L) {
                                    lastReport = now; val secs = (now - start) / 1e9
                                    onProgress(Progress.Downloading(done, size,
                                        bytesPerSec = if (secs > 0.5) ((done - startDone) / secs).toLong() else 0,
                                        resumedFrom = if (append) from else 0L))
                                }
                            }
                            // Make the bytes durable before they count as a resume point.
                            out.flush(); out.fd.sync()
                        }
                    }
                }
            } catch (e: IOException) {
                // Bytes gained this attempt reset the idle count; only attempts with no progress add up.
                if (part.length() > before) idle = 0 else idle++
                if (idle >= MAX_IDLE_ATTEMPTS)
                    // Sizes here are in decimal megabytes, so 1,500,000,000 bytes shows as 1500
                    // MB.
                    throw Unreachable("The download keeps failing (${e.message}). ${part.length() / 1_000_000} MB are kept; it resumes from there next time.")
                // idle is capped at 5 before the shift. Waits are idle 0 = 2 s, 1 = 4 s, 2 = 8 s,
                // 3 = 16 s, 4 = 32 s, and 5 or more = 60 s, where 64 is clamped to 60.
                val waitSecs = (2 shl idle.coerceAtMost(5)).coerceAtMost(60).coerceAtLeast(2)
                onProgress(Progress.Retrying(part.length(), size, waitSecs, e.message ?: "connection dropped"))
                sleep(waitSecs * 1000L)
                continue
            }
            // Also reached after a 416, or after a 2xx body that ended early with no new bytes.
            if (part.length() == before && part.length() < size)
                // A response that added nothing: stop rather than spin.
                throw Unreachable("media.northwind.example sent no more of the image. ${part.length() / 1_000_000} MB are kept; it resumes next time.")
        }
        onProgress(Progress.Downloading(size, size, 0, 0))
    }

    /** Whether any non-empty partial download is kept for [arch]. */
    fun hasPartial(storage: File, arch: Arch = Arch.AMD64): Boolean =
        File(dir(storage, arch), "partial").listFiles()?.any { it.length() > 0 } == true

    /** Display label from the signed pointer's publish date, or none when it is empty. */
    fun label(p: Pointer): String = Recover.label(p.publishedAt.takeIf(String::isNotEmpty))

    /** First and last eight characters of a hash; the whole value when shorter than 16. */
    fun shortHash(sha: String): String =
        if (sha.length < 16) sha else sha.take(8) + "…" + sha.takeLast(8)

    // ---- internals ----
    private const val POINTER_FILE = "pointer.json"
    private const val POINTER_SIG_FILE = "pointer.json.sig"
    private const val MANIFEST_FILE = "manifest.json"
    private const val MANIFEST_SIG_FILE = "manifest.json.sig"
    private const val IMAGE_FILE = "restore.img"
    private const val COSIGN_FILE = "manifest.json.nostr.json"
    // Read timeout of one download attempt, in seconds.
    private const val STALL_SECS = 45L
    // Consecutive attempts without progress before the download gives up.
    private const val MAX_IDLE_ATTEMPTS = 8

    /** Event kind and purpose tag the co-signature must carry. */
    const val COSIGN_KIND = 27301
    const val COSIGN_PURPOSE = "seq1-restore-image-cosign/1"

    /** A held, verified image plus the file holding its bytes. */
    data class Cached(val pointer: Pointer, val file: File)

    sealed interface Outcome {
        data class Unchanged(val pointer: Pointer) : Outcome
        data class Updated(val pointer: Pointer) : Outcome
    }

    sealed interface Progress {
        data object Checking : Progress
        /** [resumedFrom] — the offset this attempt continues from; 0 for a fresh download. */
        data class Downloading(
                val done: Long,
                val total: Long,
                val bytesPerSec: Long,
                val resumedFrom: Long,
            ) : Progress
        /** Waiting out a connection drop before the next resume attempt. */
        data class Retrying(val done: Long, val total: Long, val inSecs: Int, val reason: String) : Progress
        data class Verifying(val done: Long, val total: Long) : Progress
    }

    /**
     * The pointer is validly signed but names no co-signature yet. Distinct from [Untrusted] so
     * callers treat it as "not ready, try again shortly".
     */
    class AwaitingCosign : Exception(
        "Waiting for Alex's co-signature on the new restore image.")

    /** The network is unreachable or sends nothing usable. */
    class Unreachable(message: String) : Exception(message)

    /** The hold or the fetched data is not trustworthy. */
    class Untrusted(message: String) : Exception(message)

    private val SAFE_NAME = Regex("^[A-Za-z0-9][A-Za-z0-9._-]{0,200}$")
    private val SHA = Regex("^[0-9a-f]{64}$")
    /**
     * Unknown keys are ignored, so signed documents may carry extra fields without being refused.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private fun fetchSmall(http: OkHttpClient, base: String, name: String): ByteArray {
        var last: Exception? = null
        // Only IOException is retried. The Unreachable thrown for a 404 is not an IOException, so
        // it propagates at once. The sleeps are 1.5 s, 3 s and 4.5 s, and the last one also runs
        // before the final throw.
        repeat(3) { attempt ->
            try {
                // no-cache asks intermediaries for a fresh pointer rather than a stale cached one.
                val req = Request.Builder().url(base + name).header("Cache-Control", "no-cache").build()
                http.newCall(req).execute().use { r ->
                    if (r.code == 404) throw Unreachable("media.northwind.example has no $name")
                    if (!r.isSuccessful) throw IOException("media.northwind.example answered ${r.code} for $name")
                    return r.body?.bytes() ?: throw IOException("empty answer for $name")
                }
            } catch (e: IOException) {
                last = e
                Thread.sleep(1_500L * (attempt + 1))
            }
        }
        throw Unreachable("Could not reach media.northwind.example (${last?.message ?: "no answer"}). Check the internet connection; it will try again by itself.")
    }

    /**
     * Fetch and verify the live pointer, manifest and co-signature without touching the hold.
     */
    fun verifiedPublished(http: OkHttpClient, pubkey: String?, base: String = BASE, key: String = "ga2dzlHJZyyOE/bOEz8M4MbzEoFRMwTzflZkn+zY7HM="): Pointer {
        // This follows the same order as refresh: the pointer is verified first, a missing
        // co-signature name stops it, then the manifest and the co-signature over those exact
        // manifest bytes are checked.
        return verifyPointer(fetchSmall(http, base, POINTER), fetchSmall(http, base, "$POINTER.sig"), key)
            .let { pointer ->
                val cosign = pointer.cosign ?: throw AwaitingCosign()
                val manifest = fetchSmall(http, base, pointer.manifest)
                verifyManifest(pointer, manifest, fetchSmall(http, base, "${pointer.manifest}.sig"),
                               key, archOf(base))
                    .also { verifyCosign(fetchSmall(http, base, cosign), manifest, pubkey) }
            }
    }
}
