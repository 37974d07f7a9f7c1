package net.midevio.sessions.app.recover

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetch the newest public SEQ1 desktop and Android installers and copy them,
 * verified byte for byte, onto a WRITABLE volume's
 * `SEQ1 Sessions installers/` folder.
 *
 * The bytes are pinned by the appcast (mac) / index (android) SHA-256, and
 * every byte copied is re-read and re-hashed against that pin before the
 * name is kept.
 */
object InstallerCopy {
    /** The object store both public channels live on. */
    const val BASE = "https://media.midevio.net/apps"

    /** The folder a recovery drive carries. */
    const val FOLDER = "SEQ1 Sessions installers"

    /** The listing file, written next to the installers. */
    const val LISTING = "installers.json"

    /** One published desktop or Android build, content-pinned. */
    data class Artefact(
        val app: String,   // "mac" | "android"
        val name: String,  // DMG / APK file name on the channel
        val url: String,   // full download URL
        val sha256: String,
        val bytes: Long?,
    )

    sealed interface Result {
        /** Everything verified on the key; lists what now lives where. */
        data class Copied(val folder: File, val files: List<String>) : Result
        data class Failed(val message: String) : Result
    }

    /** What the onboarding step asks of its host. */
    fun interface Host {
        fun volumes(): List<Volume>
    }

    data class Volume(
        val uuid: String,
        val name: String,
        val mount: File,
        val writable: Boolean,
        val freeBytes: Long,
    )

    // App-owned volume labels that never receive installers.
    private val OWN_ROLES = setOf("CRUCIAL-BACKUP", "CIDATA", "SEQ1CFG")
    /**
     * The first character must be alphanumeric, so a name can never start with a dot and clash
     * with the hidden ".part" files; the total length is at most 121 characters.
     */
    private val SAFE_NAME = Regex("""^[A-Za-z0-9][A-Za-z0-9._-]{0,120}$""")
    /**
     * Only lowercase hex passes, which is the form sha256() produces, so pins compare as plain
     * strings.
     */
    private val SHA = Regex("""^[0-9a-f]{64}$""")

    /** The one file it will carry from the appcast: a well-formed DMG enclosure. */
    fun parseAppcast(xml: String, base: String = BASE): Artefact? {
        val enc = Regex("""<enclosure[^>]*>""").find(xml)?.value ?: return null
        fun attr(n: String) =
            Regex("""(?:^|\s)${Regex.escape(n)}="([^"]*)"""").find(enc.removePrefix("<enclosure"))?.groupValues?.get(1)
        val url = attr("url") ?: return null
        val sha = attr("seq1:sha256") ?: return null
        if (!url.startsWith("$base/seq1-sessions-mac/") || !url.endsWith(".dmg")) return null
        if (!SHA.matches(sha)) return null
        val name = url.removePrefix("$base/seq1-sessions-mac/")
        /**
         * SAFE_NAME admits no '/', so the name can never reach a subfolder of the channel path.
         */
        if (!SAFE_NAME.matches(name) || ".." in name) return null
        return Artefact("mac", name, url, sha, attr("length")?.toLongOrNull())
    }

    /** The one file it will carry from the index: the highest-versionCode seq1 APK. */
    fun parseIndex(json: String, base: String = BASE): Artefact? = runCatching {
        val root = Json.parseToJsonElement(json).jsonObject
        // Any missing key throws, and runCatching turns that into a null result.
        val versions = root["packages"]!!.jsonObject["net.midevio.sessions.native"]!!.jsonObject["versions"]!!
        // The versions field may be either a list or an object keyed by version.
        val candidates = when (versions) {
            is JsonArray -> versions.map { it.jsonObject }
            else -> versions.jsonObject.values.map { it.jsonObject }
        }
        // A single candidate without a versionCode fails the whole parse. On a tie, the first
        // candidate wins.
        val best = candidates.maxByOrNull { it["manifest"]!!.jsonObject["versionCode"]!!.jsonPrimitive.long }
            ?: return@runCatching null
        val file = best["file"]!!.jsonObject
        // Leading slashes are stripped before the name is checked.
        val name = file["name"]!!.jsonPrimitive.content.trimStart('/')
        val sha = file["sha256"]!!.jsonPrimitive.content
        if (!SAFE_NAME.matches(name) || !name.endsWith(".apk") || !SHA.matches(sha)) return@runCatching null
        Artefact(
            "android", name, "$base/seq1-sessions-native/$name", sha,
            file["size"]?.jsonPrimitive?.long,
        )
    }.getOrNull()

    /** Skips read-only volumes, the app's own roles, and volumes that
     *  already carry recovery material (or cannot be checked). */
    fun skip(v: Volume): Boolean {
        if (!v.writable || v.name in OWN_ROLES) return true
        // If the check itself throws, the volume is skipped.
        return runCatching {
            File(v.mount, FOLDER).exists() || File(v.mount, "seq1/apps").exists() ||
                File(v.mount, "seq1-restore/apps").exists()
        }.getOrDefault(true)
    }

    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { i ->
            val b = ByteArray(65_536)
            while (true) { val n = i.read(b); if (n < 0) break; md.update(b, 0, n) }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Copy [artefacts] (cache files verified against their pins) onto [v]:
     * free-space checked, fresh files staged `.part` then hash-read-back
     * then renamed; an existing file is kept when its hash already matches
     * and left untouched when it does not (never deleted). Best-effort
     * [LISTING] next to the installers.
     */
    fun copyInto(v: Volume, artefacts: List<Artefact>, cache: File): Result {
        if (artefacts.isEmpty()) return Result.Failed("There is nothing to copy yet.")
        // Sizes come from the cache files, and a missing cache file counts as 0; the extra
        // 1,000,000 bytes is headroom for the listing and the filesystem.
        val need = artefacts.sumOf { File(cache, it.name).length() } + 1_000_000
        // freeBytes below zero falls outside 0..<need and passes, so an unknown free-space value
        // never blocks a copy. Example: 120 MB and 80 MB installers give need = 201,000,000,
        // reported as "201 MB".
        if (v.freeBytes in 0..<need) {
            return Result.Failed("${v.name} has ${v.freeBytes / 1_000_000} MB free; " +
                "the installers need ${need / 1_000_000} MB.")
        }
        val dir = File(v.mount, FOLDER)
        if (!dir.exists() && !dir.mkdir()) {
            return Result.Failed("${v.name} would not let SEQ1 Sessions write to it. Nothing was copied.")
        }
        val done = mutableListOf<String>()
        for (a in artefacts) {
            val src = File(cache, a.name)
            val dst = File(dir, a.name)
            if (dst.exists()) {
                // An unreadable file hashes to null and is treated as different.
                if (runCatching { sha256(dst) }.getOrNull() == a.sha256) {
                    done += a.name
                } else {
                    // A file with different contents is left untouched,
                    // never overwritten or removed.
                    return Result.Failed("${a.name} is already on ${v.name} with different contents, " +
                        "so it was left alone. Nothing was replaced.")
                }
            } else {
                // The dot prefix keeps the staging file hidden and apart from the real name.
                val part = File(dir, ".${a.name}.part")
                try {
                    // This clears a stale part file left by an earlier attempt.
                    part.delete()
                    src.inputStream().use { i -> part.outputStream().use { o -> i.copyTo(o) } }
                    if (sha256(part) != a.sha256) {
                        part.delete()
                        return Result.Failed("The copy of ${a.name} did not read back the same, " +
                            "so it was removed. Try again, or use another drive.")
                    }
                    // The rename happens only after the read-back matches, so the real name only
                    // ever holds verified bytes.
                    if (!part.renameTo(dst)) {
                        part.delete()
                        return Result.Failed("Could not finish ${a.name} on ${v.name}.")
                    }
                    done += a.name
                } catch (e: IOException) {
                    part.delete()
                    return Result.Failed("Could not write to ${v.name}: " +
                        "${e.message ?: "the drive refused"}. Nothing was replaced.")
                }
            }
        }
        val listing = File(dir, LISTING)
        // An existing listing is never rewritten, and a failed write does not fail the copy.
        if (!listing.exists()) runCatching {
            listing.writeText(artefacts.joinToString(",\n", "[\n", "\n]\n") {
                """  {"app":"${it.app}","file":"${it.name}","sha256":"${it.sha256}",""" +
                    """"bytes":${File(cache, it.name).length()}}"""
            })
        }
        // Every failure returns early, so reaching this point means each artefact is on the
        // volume.
        return Result.Copied(dir, done)
    }

    /**
     * Ensure the newest desktop DMG and Android APK sit verified in [cache],
     * returning the ready set. Each file: download to `.part`, check the
     * pinned byte length and SHA-256, rename into place — no partial
     * installer under its real name. Failures keep whatever verified.
     */
    fun prepare(
        http: OkHttpClient,
        cache: File,
        base: String = BASE,
        onStatus: (String) -> Unit = {},
    ): List<Artefact> {
        cache.mkdirs()
        // Any network or HTTP failure yields null, and that channel is left out.
        fun getText(path: String) = runCatching {
            http.newCall(Request.Builder()
                .url("$base/$path")
                .header("Cache-Control", "no-cache")
                .build()).execute().use { r -> if (r.isSuccessful) r.body?.string() else null }
        }.getOrNull()

        // If one channel fails, the other is still prepared.
        val found = listOfNotNull(
            getText("seq1-sessions-mac/appcast.xml")?.let { parseAppcast(it, base) },
            getText("seq1-sessions-native/index-v2.json")?.let { parseIndex(it, base) },
        )
        val ready = mutableListOf<Artefact>()
        for (a in found) {
            val f = File(cache, a.name)
            if (f.isFile && runCatching { sha256(f) }.getOrNull() == a.sha256) {
                ready += a   // already fetched and still pinned-good
                continue
            }
            onStatus("Downloading ${a.name}")
            val part = File(cache, ".${a.name}.part")
            val ok = runCatching {
                http.newCall(Request.Builder().url(a.url).build()).execute().use { r ->
                    if (!r.isSuccessful) return@runCatching false
                    // A null body throws here, and getOrDefault turns it into false.
                    r.body!!.byteStream().use { i -> part.outputStream().use { o -> i.copyTo(o) } }
                    // The cheap length check runs before the hash. When no length is pinned, only
                    // the hash decides.
                    val lenOk = a.bytes == null || part.length() == a.bytes
                    lenOk && sha256(part) == a.sha256
                }
            }.getOrDefault(false)
            // Older files are deleted only after the new one is in place under its real name.
            if (ok && part.renameTo(f)) {
                // A newer pin supersedes the previous cache file of the
                // same kind — the cache holds at most one of each.
                val prefix = if (a.app == "mac") "seq1-sessions-mac-" else "seq1-sessions-native-"
                cache.listFiles { x -> x.isFile && x.name != a.name && x.name.startsWith(prefix) }
                    ?.forEach { it.delete() }
                ready += a
            } else part.delete()
        }
        return ready
    }
}
