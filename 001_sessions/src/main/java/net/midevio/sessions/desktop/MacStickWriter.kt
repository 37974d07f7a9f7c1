package net.midevio.sessions.desktop

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.recover.StickTarget
import net.midevio.sessions.app.recover.StickWriter
import net.midevio.sessions.core.StickKey

/**
 * Lists removable disks on a Mac and writes a restore stick image to one,
 * through diskutil, dd and an administrator prompt from osascript.
 */
object MacStickWriter : StickWriter {

    /** Runs a command and returns its exit code and standard output; replaceable. */
    internal var run: (List<String>) -> Pair<Int, String> = ::runCommand

    private val SHA256 = Regex("^[0-9a-f]{64}$")

    override suspend fun targets(): List<StickTarget> = withContext(Dispatchers.IO) {
        val (code, out) = run(
            listOf("/usr/sbin/diskutil", "list", "-plist", "external", "physical")
        )
        if (code != 0) {
            return@withContext emptyList()
        }
        // A reply without WholeDisks yields no targets.
        val whole = (plist(out)["WholeDisks"] as? List<*>)?.filterIsInstance<String>().orEmpty()
        whole.mapNotNull { disk -> info(disk) }
    }

    internal fun info(disk: String): StickTarget? {
        // The id is put unquoted into the shell script, so only whole-disk ids such as disk4 are
        // accepted; partitions such as disk4s1 and any other text are rejected.
        if (!disk.matches(Regex("^disk[0-9]+$"))) {
            return null
        }
        val (code, out) = run(listOf("/usr/sbin/diskutil", "info", "-plist", disk))
        if (code != 0) {
            return null
        }
        val d = plist(out)
        // Rejects internal disks, partitions, virtual disks, and anything
        // that is neither ejectable nor removable.
        if (d["Internal"] == true) {
            return null
        }
        if (d["WholeDisk"] == false) {
            return null
        }
        if (d["VirtualOrPhysical"] == "Virtual") {
            return null
        }
        if (d["Ejectable"] != true && d["Removable"] != true && d["RemovableMedia"] != true) {
            return null
        }
        val bytes = (d["Size"] as? Long) ?: (d["TotalSize"] as? Long)
            ?: return null
        // Anything empty or larger than 256 GB is not offered as a stick.
        if (bytes <= 0 || bytes > 256_000_000_000L) {
            return null
        }
        val title = (d["MediaName"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
            ?: (d["IORegistryEntryName"] as? String)
            ?: disk
        return StickTarget(disk, "$title ($disk)", bytes)
    }

    override suspend fun write(
        target: StickTarget,
        image: File,
        bytes: Long,
        sha256: String,
        progress: (Float) -> Unit,
        patch: StickKey.Patch?,
    ): String? = withContext(Dispatchers.IO) {
        if (!DesktopPlatformCheck.isMac) {
            return@withContext "Writing a stick from this computer is only for the Mac."
        }
        val now = info(target.id)
            ?: return@withContext "The stick is gone. Plug it back in, then tap Write again."
        // The id is looked up again because it may now name another disk. The name and size must
        // still match what was picked.
        if (now.name != target.name || now.bytes != target.bytes) {
            return@withContext "A different disk is plugged in now. Tap Write again and pick the stick."
        }
        if (bytes > target.bytes) {
            // For example, an image of 1,500,000,000 bytes asks for a stick of at least 1501 MB.
            return@withContext "That stick is too small. Use a stick of at least ${bytes / 1_000_000 + 1} MB."
        }
        progress(0f)

        val (code, out) = if (patch == null) {
            // The script runs behind the administrator prompt.
            run(listOf("/usr/bin/osascript", "-e", appleScript(script(target.id, image, bytes, sha256))))
        } else {
            // A patched image is opened through StickKey and handed to dd
            // through a FIFO.
            viaFifo(image, patch) { fifo ->
                run(
                    listOf(
                        "/usr/bin/osascript",
                        "-e",
                        appleScript(script(target.id, fifo, bytes, sha256, fromPipe = true)),
                    )
                )
            }
        }
        if (code != 0) {
            // A dismissed prompt comes back as error -128, or with no output.
            val cancelled = out.contains("-128") || out.isBlank()
            return@withContext if (cancelled) {
                "Writing was cancelled. Tap Write to try again."
            } else {
                "Writing the stick failed. Unplug it, plug it back in and tap Write again; " +
                    "if it fails twice, try another stick."
            }
        }
        progress(1f)
        // The last line of the script's output carries the read-back hash.
        val written = out.trim().lines().lastOrNull()?.trim()?.split(Regex("\\s+"))?.firstOrNull()
            ?.lowercase()
        run(listOf("/usr/sbin/diskutil", "eject", "/dev/${target.id}"))
        when {
            written == sha256 -> null
            // With a valid expected hash the script has already wiped the
            // start of the stick on a mismatch.
            SHA256.matches(sha256) ->
                "The stick did not read back correctly, so it was wiped and cannot be mistaken " +
                    "for a good one. Try another stick, then tap Write again."
            else -> "The stick did not read back correctly. Try another stick, then tap Write again."
        }
    }

    /**
     * Hands `dd` a FIFO instead of a file, and streams the opened image
     * into it from a background thread.
     */
    private fun viaFifo(
        image: File,
        patch: StickKey.Patch,
        write: (File) -> Pair<Int, String>,
    ): Pair<Int, String> {
        val dir = Files.createTempDirectory(
            "seq1-stick",
            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")),
        ).toFile()
        val fifo = File(dir, "image.fifo")
        try {
            val made = ProcessBuilder("/usr/bin/mkfifo", "-m", "600", fifo.absolutePath).start()
            if (!made.waitFor(10, TimeUnit.SECONDS) || made.exitValue() != 0) {
                // This returns exit 1 with empty output, which write() reports as cancelled.
                return 1 to ""
            }
            // The writer is started first and blocks in open() until `dd`
            // opens the other end, so `write` must be what actually starts
            // `dd`.
            val feeder = Thread {
                // On an error the FIFO is still opened once for writing. A stream that ends early
                // reaches dd as an early end of file and shows up as a read-back mismatch.
                runCatching {
                    StickKey.open(image, patch).use { input ->
                        FileOutputStream(fifo).use { output -> input.copyTo(output, 1 shl 20) }
                    }
                }.onFailure { runCatching { FileOutputStream(fifo).close() } }
            }.apply { isDaemon = true; start() }
            // This call starts dd, which opens the FIFO for reading and lets the feeder's open()
            // return.
            val result = write(fifo)
            // If `dd` never read the FIFO the writer is still parked in
            // open(); one dummy reader unparks it before the join.
            if (feeder.isAlive) {
                runCatching { FileInputStream(fifo).close() }
            }
            // The wait is bounded. The feeder is a daemon thread, so it cannot keep the process
            // alive.
            feeder.join(10_000)
            return result
        } finally {
            // The FIFO is removed first, because dir.delete() only succeeds on an empty directory.
            fifo.delete()
            dir.delete()
        }
    }

    internal fun script(
        disk: String,
        image: File,
        bytes: Long,
        // Expected SHA-256; only a lowercase 64-digit hex value is checked
        // inside the script.
        expect: String? = null,
        fromPipe: Boolean = false,
    ): String {
        // Rounds up to whole mebibytes for the dd read-back. For example, 1,500,000 bytes gives
        // (1,500,000 + 1,048,575) / 1,048,576 = 2, and head -c then trims the read-back to exactly
        // 1,500,000 bytes.
        val mib = (bytes + (1L shl 20) - 1) / (1L shl 20)
        val img = RecoveryLauncher.shellQuote(image.absolutePath)
        // Reads from a pipe come in short pieces, so input and output block
        // sizes are set separately there.
        val bs = if (fromPipe) "ibs=1m obs=1m" else "bs=1m"
        // Reads the written bytes back and hashes them.
        val verify = "/bin/dd if=/dev/r$disk bs=1m count=$mib 2>/dev/null | " +
            "/usr/bin/head -c $bytes | /usr/bin/shasum -a 256"
        // With a valid expected hash the script checks the read-back itself
        // and zeroes the first mebibyte on a mismatch; otherwise it only
        // prints the hash.
        val tail = if (expect != null && SHA256.matches(expect)) {
            "got=$($verify | /usr/bin/cut -d' ' -f1); " +
                "[ \"\$got\" = \"$expect\" ] || " +
                "/bin/dd if=/dev/zero of=/dev/r$disk bs=1m count=1 2>/dev/null; " +
                "/bin/sync; echo \"\$got\""
        } else {
            verify
        }
        // With set -e, a failed unmount or dd ends the script with a non-zero exit before any
        // hashing. The sync comes before the read-back.
        return "set -e; /usr/sbin/diskutil unmountDisk force /dev/$disk >/dev/null; " +
            "/bin/dd if=$img of=/dev/r$disk $bs 2>/dev/null; /bin/sync; $tail"
    }

    internal fun appleScript(shell: String): String =
        "do shell script ${quote(shell)} with prompt " +
            "${quote("SEQ1 Sessions is writing the restore stick.")} with administrator privileges"

    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled.
     */
    private fun quote(s: String): String =
        "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    /**
     * A minimal reader for diskutil's property-list XML.
     */
    internal fun plist(xml: String): Map<String, Any?> = runCatching {
        val doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().run {
            // No external entity resolution: the parser must not be made to
            // read a file.
            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            isValidating = false
            newDocumentBuilder()
        }.parse(java.io.ByteArrayInputStream(xml.toByteArray()))
        // The root is the plist element, and its first child element holds the top-level value.
        val root = doc.documentElement.children().firstOrNull() ?: return emptyMap()
        @Suppress("UNCHECKED_CAST")
        (value(root) as? Map<String, Any?>).orEmpty()
    }.getOrDefault(emptyMap())

    private fun org.w3c.dom.Element.children(): List<org.w3c.dom.Element> =
        (0 until childNodes.length).mapNotNull { childNodes.item(it) as? org.w3c.dom.Element }

    private fun value(e: org.w3c.dom.Element): Any? = when (e.tagName) {
        "string" -> e.textContent
        "integer" -> e.textContent.trim().toLongOrNull()
        "true" -> true
        "false" -> false
        "dict" -> {
            val kids = e.children()
            val out = linkedMapOf<String, Any?>()
            var i = 0
            // Children are read as key/value pairs. A pair whose first element is not a key is
            // skipped, a trailing unpaired element is ignored, and a repeated key keeps its last
            // value.
            while (i + 1 < kids.size) {
                if (kids[i].tagName == "key") {
                    out[kids[i].textContent] = value(kids[i + 1])
                }
                i += 2
            }
            out
        }
        "array" -> e.children().map { value(it) }
        else -> e.textContent
    }

    private fun runCommand(cmd: List<String>): Pair<Int, String> {
        val p = ProcessBuilder(cmd).redirectErrorStream(false).start()
        // Standard output is read to the end before waiting, so the process cannot stall on a full
        // output pipe.
        val out = p.inputStream.bufferedReader().readText()
        // Writing a stick can take long, so the wait is long but bounded.
        if (!p.waitFor(30, TimeUnit.MINUTES)) {
            p.destroyForcibly()
            return -1 to out
        }
        if (p.exitValue() != 0) {
            return p.exitValue() to (out + p.errorStream.bufferedReader().readText())
        }
        return p.exitValue() to out
    }
}
