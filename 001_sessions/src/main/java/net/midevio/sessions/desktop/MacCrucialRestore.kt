package net.midevio.sessions.desktop

import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import net.midevio.kit.desktop.DesktopPaths
import net.midevio.sessions.app.recover.CrucialRestore

/** macOS host for the offline Crucial restore.
 *
 *   - [probe] resolves `seq1-crucial-vm` + `Image` + `initramfs.gz` from THIS
 *     app's bundle through replaceable `internal var` seams.
 *   - [run] starts the helper as `seq1-crucial-vm run --kernel ... --initrd ...
 *     --mode run --disk <id>`, relays stderr's progress lines and reports
 *     the helper's exit code.
 *   - Every run is a directory under `DesktopPaths.home/crucial-runs`
 *     (`run.json` record + `out.log`/`err.log`, the newest [KEEP_RUNS] kept)
 *     used for reattach ([detached]/[resume]) and the log export ([logDir]/
 *     [logText]/[revealLog]); the machine is kept awake while a run is
 *     followed. */
internal object MacCrucialRestore : CrucialRestore.Host {

    /**
     * This name is also what the running command's path must end with in helper.
     */
    private const val HELPER = "seq1-crucial-vm"

    /** Helper, kernel image and initramfs. The helper sits next to the app
     *  launcher, the two payloads in Resources/crucial-vm. `internal var` seam:
     *  a test repoints this at a temp "bundle". */
    internal var files: () -> Triple<File, File, File>? = {
        // SEQ1_CRUCIAL_VM_DIR, when set, replaces both the helper dir and
        // the payload dir.
        val vm = System.getenv("SEQ1_CRUCIAL_VM_DIR")?.let(::File)
        val macOsDir = vm ?: System.getProperty("jpackage.app-path")
            ?.let { File(it).parentFile }   // app-path = .../X.app/Contents/MacOS/<launcher>
        val vmRes = vm ?: macOsDir?.parentFile?.resolve("Resources/crucial-vm")
        if (macOsDir == null || vmRes == null) null
        else Triple(
            macOsDir.resolve(HELPER),     // Contents/MacOS, beside the launcher
            vmRes.resolve("Image"),       // Contents/Resources/crucial-vm
            vmRes.resolve("initramfs.gz"),
        )
    }

    /** Run a finite command collecting stdout (stdin closed, stderr
     *  discarded, killed after 60 s with exit -1). */
    internal var run: (List<String>) -> Pair<Int, String> = { cmd -> runFinite(cmd, 60) }

    /** Start the long-runner with its two file redirects. `internal var` seam:
     *  a test can rebind it to a scripted fake. */
    internal var start: (List<String>, File, File) -> Process = { cmd, out, err ->
        ProcessBuilder(cmd)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(out))
            .redirectError(ProcessBuilder.Redirect.appendTo(err))
            .start()
    }

    /** Where the run records live. `internal var` seam so a test redirects it
     *  to a temp dir. */
    internal var runsRoot: () -> File = { File(DesktopPaths.home, "crucial-runs") }
    internal var nowMs: () -> Long = { System.currentTimeMillis() }

    private const val RUN = "run.json"
    private const val OUT = "out.log"
    private const val ERR = "err.log"
    /** Tag for the keep-awake hold while a run is followed. */
    private const val AWAKE_TAG = "crucial"

    /** How often `err.log` is polled while the helper runs. */
    private const val TAIL_MS = 500L

    /** Run dirs kept after a new one starts; older ones are pruned. */
    const val KEEP_RUNS = 20

    /** Report-tail cap (1 MB). */
    private const val LOG_CAP = 1_000_000

    /** `run.json` older than this with no live helper is treated as stale and
     *  NOT reattached. */
    private const val STALE_RECORD_MS = 7L * 24 * 60 * 60 * 1000
    /**
     * Anchored to the whole line, so the text must match exactly, with an optional minus sign.
     */
    private val EXIT_LINE = Regex("""^seq1-crucial-vm: exit (-?[0-9]+)$""")

    /** The open run dir, set by [run], [detached] and [resume]; readers fall
     *  back to the newest one on disk. */
    @Volatile private var current: File? = null
    /**
     * Cancel hook, set only while run or resume is following a helper.
     */
    @Volatile private var stop: (() -> Unit)? = null

    /** Session finished: the record stays on disk, only the in-memory
     *  pointer is dropped. */
    internal fun forgetRun() { current = null }

    override fun probe(): CrucialRestore.Probe {
        val f = files()
        val missing = when {
            f == null -> "no app bundle"
            // Checks run in order and only the first missing piece is named. An empty string means
            // ready.
            !f.first.canExecute() -> "the VM helper"
            !(f.second.isFile && f.third.isFile) -> "the guest image"
            else -> ""
        }
        // Drives are listed even when the restore is not available.
        return CrucialRestore.Probe(missing.isEmpty(), missing, drives())
    }

    /** Only `external` `physical` disks: members labelled CRUCIAL-BACKUP, or,
     *  when a disk has none, its unlabelled Linux members if the disk is large
     *  enough. A failed listing yields nothing. */
    internal fun drives(): List<CrucialRestore.Drive> {
        val (code, out) = run(listOf("/usr/sbin/diskutil", "list", "-plist", "external", "physical"))
        if (code != 0) return emptyList()
        val disks = (MacStickWriter.plist(out)["AllDisksAndPartitions"] as? List<*>)
            .orEmpty().filterIsInstance<Map<*, *>>()
        return disks.flatMap { d ->
            val disk = d["DeviceIdentifier"] as? String ?: return@flatMap emptyList()
            // Sizes are shown in decimal terabytes with a '.' separator, so 2,000,398,934,016
            // bytes shows as "2.0T".
            val size = (d["Size"] as? Long)?.let { "%.1fT".format(Locale.UK, it / 1e12) }
            // Partitions (slices) AND the whole-disk node itself.
            val members = (d["Partitions"] as? List<*>).orEmpty()
                .filterIsInstance<Map<*, *>>() + d
            // The volume UUID is preferred, with the disk UUID used when the volume has none.
            val labelled = members.filter { it["VolumeName"] == "CRUCIAL-BACKUP" }
                .mapNotNull { p ->
                    ((p["VolumeUUID"] ?: p["DiskUUID"]) as? String)
                        ?.let { CrucialRestore.Drive(it, disk, true, p["Content"] as? String, size) }
                }
            if (labelled.isNotEmpty()) return@flatMap labelled
            // Unlabelled fallback: the label is then checked in the VM; the
            // size floor keeps small disks out.
            val bigEnough = ((d["Size"] as? Long) ?: 0L) >= MIN_UNREADABLE_BYTES
            if (!bigEnough) return@flatMap emptyList()
            members
                .filter { p ->
                    p["VolumeName"] == null && LINUX_CONTENT.any { id ->
                        (p["Content"] as? String).orEmpty().contains(id, ignoreCase = true)
                    }
                }
                .mapNotNull { p ->
                    (p["DiskUUID"] as? String)?.let {
                        CrucialRestore.Drive(
                            it, disk, false, "Linux (label checked in the VM)", size)
                    }
                }
        }
            // Only rows with a valid uuid and disk id reach the helper's argv.
            .filter { CrucialRestore.validUuid(it.uuid) && CrucialRestore.validDisk(it.disk) }
            .distinctBy { it.uuid }
    }

    override fun run(drive: CrucialRestore.Drive, identity: String,
                     onLine: (String) -> Unit): Pair<Int, String?> {
        val dir = newRunDir()
        // This is set before any refusal so that logText and revealLog show this run's refusal.
        current = dir
        val outFile = File(dir, OUT)
        val errFile = File(dir, ERR)
        // Refusals are written to err.log and the run record too.
        fun refuse(code: Int, line: String): Pair<Int, String?> {
            runCatching { errFile.appendText(line + "\n") }
            onLine(line)
            // Marking the record reported keeps detached from ever offering a refused run.
            update(dir, "ended" to stamp(), "exit" to code.toString(),
                "reported" to "true", "last_line" to line)
            return code to null
        }
        val f = files()
            ?: return refuse(70, "$HELPER: this app has no restore VM helper (no app bundle)")
        // Re-pick the drive from a fresh listing right before starting.
        val now = drives().find { it.uuid == drive.uuid }
            ?: return refuse(76, "$HELPER: the drive is no longer plugged in")
        if (!hasDiskAccess()) {
            openDiskAccessSettings()
            return refuse(77, "$HELPER: SEQ1 Sessions needs Full Disk Access")
        }
        val p = start(
            listOf(f.first.path, "run", "--kernel", f.second.path,
                "--initrd", f.third.path, "--mode", "run", "--disk", now.disk),
            outFile, errFile)
        // The record carries the pid so a later re-attach can find the helper
        // again. A record that cannot be written must not kill the run.
        runCatching { record(dir, p.pid(), now) }
        stop = { p.destroy() }
        try {
            // Hand the typed identity to the helper on stdin, then close it.
            runCatching {
                p.outputStream.write((identity.trim() + "\n").toByteArray(Charsets.US_ASCII))
                p.outputStream.flush()
            }
            runCatching { p.outputStream.close() }
            // exitValue throws while the process is still running, so that case maps to null.
            return follow(outFile, errFile, { p.isAlive }, { runCatching { p.exitValue() }.getOrNull() }, onLine)
        } finally { stop = null }
    }

    /** Newest run with a recorded helper pid that was not yet reported. An
     *  invalid record, or one that is old with no live helper, is marked
     *  reported instead of being offered. */
    override fun detached(): CrucialRestore.Drive? {
        val dir = runDirs().firstOrNull { File(it, RUN).isFile && record(it)["pid"] != null && record(it)["reported"] != "true" } ?: return null
        val rec = record(dir)
        val d = CrucialRestore.Drive(
            rec["uuid"].orEmpty(), rec["disk"].orEmpty(),
            rec["labelled"] == "true", rec["fstype"], rec["size"])
        // Staleness needs both conditions: the record was last written more than 604,800,000 ms (7
        // days) ago, and its pid is no longer the helper.
        val stale = System.currentTimeMillis() - File(dir, RUN).lastModified() > STALE_RECORD_MS &&
            helper(rec["pid"]?.toLongOrNull()) == null
        return if (stale || !CrucialRestore.validUuid(d.uuid) || !CrucialRestore.validDisk(d.disk)) {
            update(dir, "reported" to "true", "note" to "old or invalid record, not reattached")
            null
        } else {
            current = dir
            d
        }
    }

    /** Attach to the helper recorded in the current (or newest) run dir and
     *  follow its run files. The process is not our child, so the exit code
     *  comes from the helper's `exit N` line (70 without one). Cancellation
     *  only reaches a process proven to be this helper. */
    override fun resume(onLine: (String) -> Unit): Pair<Int, String?> {
        // With no run dir at all, this reports 70 and no output line.
        val dir = current ?: runDirs().firstOrNull() ?: return 70 to null
        current = dir
        val helperProc = helper(record(dir)["pid"]?.toLongOrNull())
        // Cancel is wired only when the pid is proven to be the helper; otherwise cancel() does
        // nothing.
        stop = if (helperProc != null) ({ helperProc.destroy() }) else null
        try {
            return follow(File(dir, OUT), File(dir, ERR),
                { helperProc?.isAlive == true }, { null }, onLine)
        } finally { stop = null }
    }

    override fun logDir(): String? = (current ?: runDirs().firstOrNull())?.path

    /** The run dir's `run.json`, plus the tails of `err.log` and `out.log`
     *  (each capped at [LOG_CAP] bytes). */
    override fun logText(): String? {
        val dir = current ?: runDirs().firstOrNull() ?: return null
        return buildString {
            appendLine("== ${dir.path} ==")
            appendLine("== $RUN ==")
            appendLine(runCatching { File(dir, RUN).readText() }.getOrDefault(""))
            appendLine("== $ERR ==")
            appendLine(logTextTailOf(File(dir, ERR)))
            appendLine("== $OUT ==")
            append(logTextTailOf(File(dir, OUT)))
        }
    }

    override fun revealLog() { (current ?: runDirs().firstOrNull())?.let(reveal) }

    /** Opens a run dir in Finder. `internal var` seam. */
    internal var reveal: (File) -> Unit = { dir ->
        runCatching { ProcessBuilder("/usr/bin/open", dir.path).start() }
    }

    // --- internals ---

    /** The live helper process for a recorded pid, but ONLY while the pid
     *  still IS the helper (a reused pid reads as absent). */
    private fun helper(pid: Long?): ProcessHandle? {
        if (pid == null) return null
        val h = ProcessHandle.of(pid).orElse(null) ?: return null
        return h.takeIf {
            // A recycled pid running another program, or one whose command cannot be read, counts
            // as no helper.
            it.isAlive && it.info().command().map { c -> c.endsWith("/$HELPER") }.orElse(false)
        }
    }

    /** Run dirs, newest first. */
    private fun runDirs(): List<File> =
        (runsRoot().listFiles { f -> f.isDirectory } ?: emptyArray())
            .sortedByDescending { it.name }

    private fun newRunDir(): File {
        val root = runsRoot()
        root.mkdirs()
        val at = LocalDateTime.ofInstant(Instant.ofEpochMilli(nowMs()), ZoneId.systemDefault())
        val base = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(at)
        var dir = File(root, base)
        var n = 1
        // A name clash within the same second tries `<stamp>-2`, then `-3`, up to `-1000`. The
        // first retry is -2 because n is pre-incremented.
        while (!dir.mkdir() && n < 1000) dir = File(root, "$base-${++n}")
        // After 1000 clashes the last name is reused, and mkdirs makes sure it exists either way.
        dir.mkdirs()
        File(dir, OUT).createNewFile()
        File(dir, ERR).createNewFile()
        update(dir, "started" to stamp())
        // Prune runs beyond the newest KEEP_RUNS (names sort chronologically).
        runDirs().drop(KEEP_RUNS).filter { it != dir }.forEach { runCatching { it.deleteRecursively() } }
        return dir
    }

    /**
     * ISO-8601 instant in UTC, while run dir names use local time.
     */
    private fun stamp(): String = Instant.ofEpochMilli(nowMs()).toString()

    /**
     * A missing file, bad JSON or any non-primitive value gives an empty map.
     */
    private fun record(dir: File): Map<String, String> = runCatching {
        Json.parseToJsonElement(File(dir, RUN).readText()).jsonObject
            .mapValues { it.value.jsonPrimitive.content }
    }.getOrDefault(emptyMap())

    /** Merge [kv] into `run.json` (an unreadable record starts empty; a
     *  failed write is ignored). */
    private fun update(dir: File, vararg kv: Pair<String, String>) {
        // The record is read, merged and written back; the new values overwrite same-named keys.
        val cur = record(dir).toMutableMap()
        kv.forEach { (k, v) -> cur[k] = v }
        runCatching {
            File(dir, RUN).writeText(buildJsonObject { cur.forEach { (k, v) -> put(k, v) } }.toString())
        }
    }

    /**
     * fstype and size are written only when set, so detached reads them back as null.
     */
    private fun record(dir: File, pid: Long, d: CrucialRestore.Drive) = update(dir,
        *(listOf("pid" to pid.toString(), "uuid" to d.uuid, "disk" to d.disk,
            "labelled" to d.labelled.toString()) +
            listOfNotNull(d.fstype?.let { "fstype" to it }, d.size?.let { "size" to it }))
            .toTypedArray())

    /** Follow the helper's redirected run files until it is gone, then settle
     *  the record: stage relay from `err.log`, the exit code from the exit
     *  status / the parsed `exit N` line / 70, and the last non-blank out
     *  line. Partial lines are carried across polls. */
    private fun follow(out: File, err: File, alive: () -> Boolean,
                       exitCode: () -> Int?, onLine: (String) -> Unit): Pair<Int, String?> {
        // Acquire and release are paired through the finally, so an exception still releases the
        // hold.
        KeepAwake.acquire(AWAKE_TAG)
        try {
            var pos = 0L
            var partial = ""
            var exitLine: Int? = null
            var lastStage: String? = null
            var failed: Pair<String, String>? = null
            fun see(l: String) {
                // The exit line is checked before the blank test and is never forwarded. A later
                // exit line replaces an earlier one.
                val ex = EXIT_LINE.find(l)
                if (ex != null) {
                    exitLine = ex.groupValues[1].toInt()
                    return
                }
                if (l.isBlank()) return   // never forwarded
                CrucialRestore.stageOf(l)?.let { lastStage = it.first }
                // Only the first failure line is kept, so later fallout does not overwrite the
                // original reason.
                if (failed == null) failed = CrucialRestore.failLineOf(l)
                onLine(l)
            }
            fun drain() {
                val chunk = runCatching {
                    RandomAccessFile(err, "r").use { r ->
                        if (r.length() > pos) { r.seek(pos)
                            // The position only advances after a full read, so a failed open or
                            // read yields "" and the same bytes are retried on the next poll.
                            ByteArray((r.length() - pos).toInt()).also { r.readFully(it); pos += it.size }
                                .toString(Charsets.UTF_8) } else ""
                    }
                }.getOrDefault("")
                val joined = partial + chunk
                val end = joined.lastIndexOf('\n')
                if (end < 0) { partial = joined; return }
                partial = joined.substring(end + 1)
                // Only complete lines are handed on, and the tail after the last newline waits for
                // the next poll. For example, partial "ab" plus chunk "c\nde" sees "abc" and keeps
                // "de".
                joined.substring(0, end).split('\n').forEach(::see)
            }
            while (alive()) { drain(); Thread.sleep(TAIL_MS) }
            // One more drain after the helper is gone picks up whatever it wrote between the last
            // poll and its exit.
            drain()
            // A final line without a newline is complete once the helper is gone.
            if (partial.isNotBlank()) see(partial)
            // A real exit status wins over the parsed `exit N` line, and 70 is used only when
            // neither is known.
            val code = exitCode() ?: exitLine ?: 70
            val last = runCatching {
                out.readLines().lastOrNull { it.isNotBlank() }
            }.getOrNull()
            val dir = out.parentFile
            update(dir,
                *(listOf("ended" to stamp(), "exit" to code.toString(),
                    "exit_line_seen" to (exitLine != null).toString(), "reported" to "true") +
                    listOfNotNull(lastStage?.let { "last_stage" to it },
                        failed?.let { "failed_stage" to it.first },
                        failed?.let { "failed_reason" to it.second }))
                    .toTypedArray())
            return code to last
        } finally { KeepAwake.release(AWAKE_TAG) }
    }

    override fun cancel() { stop?.invoke() }

    private val LINUX_CONTENT = listOf(
        "Linux", "0FC63DAF-8483-4772-8E79-3D69D8477DE4", "CA7D7CCB-63ED-4C53-861C-1742536059CC")

    /** Whole-disk size floor for the no-label fallback: smaller disks are
     *  never offered. */
    private const val MIN_UNREADABLE_BYTES: Long = 300_000_000_000L  // 300 GB

    /** TCC preflight: opening the system `TCC.db` only succeeds once Full
     *  Disk Access is granted. */
    internal var hasDiskAccess: () -> Boolean = {
        runCatching {
            // No byte is read; success of the open alone is the answer.
            FileInputStream(File("/Library/Application Support/com.apple.TCC/TCC.db")).use { true }
        }.getOrDefault(false)
    }

    /** Opens the Full Disk Access pane in System Settings. */
    internal var openDiskAccessSettings: () -> Unit = {
        runCatching {
            ProcessBuilder(
                "/usr/bin/open",
                "x-apple.systempreferences:com.apple.preference.security?Privacy_AllFiles",
            ).start()
        }
    }

    /**
     * Keeps only the last LOG_CAP bytes. A 1,500,000-byte file is read from offset 500,000. Any
     * failure gives "".
     */
    private fun logTextTailOf(f: File): String = runCatching {
        RandomAccessFile(f, "r").use { r ->
            val n = minOf(r.length(), LOG_CAP.toLong()).toInt()
            r.seek(r.length() - n)
            ByteArray(n).also { r.readFully(it) }.toString(Charsets.UTF_8)
        }
    }.getOrDefault("")
}
