package net.midevio.sessions.app.recover

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Drive selection, report parsing and the user-facing wording for the restore
// that runs in a VM on the Crucial drive.
object CrucialRestore {
    /** The volume label the Crucial drive carries. */
    const val LABEL = "CRUCIAL-BACKUP"

    // Shape checks for a drive's UUID and its whole-disk name.
    private val UUID_RE = Regex("^[0-9A-Fa-f][0-9A-Fa-f-]{3,35}$")
    /**
     * Matches whole disks disk0 to disk999 only. A slice such as disk2s1 is refused.
     */
    private val DISK_RE = Regex("^disk[0-9]{1,3}$")

    fun validUuid(uuid: String): Boolean = UUID_RE.matches(uuid)

    fun validDisk(disk: String): Boolean = DISK_RE.matches(disk)

    /** How many console lines to keep for the failure surface. */
    const val TAIL_LINES = 20

    // A failed stage's status, `FAIL:<reason>`; group 1 is the reason.
    private val FAIL_STATUS = Regex("^FAIL:?\\s*(.*)$")

    /** The launcher's stage names, in run order, with the plain-English label
     * the user reads instead of a bare snake_case token. */
    val STAGES = listOf(
        "guards" to "Checking the drive and fingerprinting the Start9 backups",
        "sources" to "Finding the newest backups",
        "sizing" to "Making sure it fits",
        "container" to "Opening the encrypted copy",
        "bundle" to "Restoring files and settings",
        "repos" to "Restoring the code",
        "offline_set" to "Writing the offline restore set",
        "postgres" to "Restoring and checking the database",
        "gap_diff" to "Comparing with the live server",
        "swap" to "Swapping the new copy in",
        "protected_tree" to "Checking the Start9 backups are untouched",
    )

    /** A launcher line `stage <name>: <status>`. */
    private val STAGE_LINE = Regex("stage ([a-z_]+): (.*)$")

    data class Drive(val uuid: String, val disk: String, val labelled: Boolean, val fstype: String?, val size: String?)

    /** One look for the drive: whether the restore VM is present ([missing]
     * names what is not) and the candidate drives. */
    data class Probe(val vmReady: Boolean, val missing: String, val drives: List<Drive>)

    /** Everything the restore needs from the outside world. */
    interface Host {
        fun probe(): Probe
        /** Run one restore, feeding each console line to [onLine]. */
        fun run(drive: Drive, identity: String, onLine: (String) -> Unit): Pair<Int, String?>
        /** Stop the running restore. */
        fun cancel()
        fun detached(): Drive? = null
        // Without a resumable run, the default reports a VM failure with no report line, which
        // outcome() turns into the VM-stopped message.
        fun resume(onLine: (String) -> Unit): Pair<Int, String?> = EXIT_VM_FAILED to null
        fun logDir(): String? = null
        fun logText(): String? = null
        fun revealLog() {}
    }

    /** Why a run stopped: the failing stage when one was reported, plus the
     * last console lines and where the log was kept. */
    data class Failure(
        val stage: String?,
        val reason: String?,
        val lastStage: String?,
        val exit: Int,
        val tail: List<String>,
        val logDir: String?,
        val note: String? = null,
    ) {
        val noFailLine: Boolean get() = stage == null

        fun summary(): String {
            val head = if (stage != null) {
                // An unknown stage gives -1 + 1 = 0, which drops the "step n of" part. For example
                // "sizing" reads "step 3 of 11".
                val n = STAGES.indexOfFirst { it.first == stage } + 1
                val of = if (n > 0) "step $n of ${STAGES.size}, " else ""
                "Stopped at $of${stageLabel(stage)} ($stage): ${reason?.ifBlank { null } ?: "no reason given"}."
            } else if (note != null) {
                note
            } else {
                "The restore died without reporting a failed step (the VM crashed or was stopped). Last step seen: " +
                    "${lastStage?.let { "${stageLabel(it)} ($it)" } ?: "none, it never got past starting"}."
            }
            return "$head Exit code $exit."
        }

        fun text(): String = summary() + "\n\n" + tail.joinToString("\n")
    }

    /** The restore's one-line JSON report. */
    data class Report(
        val result: String,
        val protectedUnchanged: Boolean,
        val fatal: String?,
        val stages: Map<String, String>,
        /** True when the drive was refused before anything was written. */
        val nothingWritten: Boolean = false,
    ) {
        val passed: Boolean get() = result == "pass"

        /** Only when the protected check reported nothing changed. */
        val safeToUnplug: Boolean get() = protectedUnchanged

        /** The gap_diff stage's status line. */
        val gapLine: String? get() = stages["gap_diff"]
    }

    /** A stage's plain-English label by its launcher name, or the name itself (
     * spaced) for one this table was not taught about. */
    fun stageLabel(name: String): String =
        STAGES.firstOrNull { it.first == name }?.second ?: name.replace('_', ' ')

    /** The stage name and status a console line is talking about, or null. */
    fun stageOf(line: String): Pair<String, String>? = STAGE_LINE.find(line)?.let { it.groupValues[1] to it.groupValues[2] }

    /** (stage, reason) when a console line's stage status is a FAIL; null for a
     * non-stage line or a non-FAIL status. */
    fun failLineOf(line: String): Pair<String, String>? {
        // STAGE_LINE is anchored only at the end, so a line with a prefix before "stage" still
        // matches.
        val (name, status) = stageOf(line) ?: return null
        // The colon and spaces are optional, so "FAIL" with nothing after gives an empty reason.
        val reason = FAIL_STATUS.find(status) ?: return null
        return name to reason.groupValues[1]
    }

    /** The failure to show for a run that ended in [end], or null when it passed
     * or has not ended. A FAIL line seen on the console wins over the report's. */
    fun failureOf(
        end: Phase,
        code: Int,
        failLine: Pair<String, String>?,
        lastStage: String?,
        tail: List<String>,
        logDir: String?,
    ): Failure? {
        // The passed check comes before the phase check, so a Finished run whose report passed
        // never yields a Failure; phases other than Failed and Finished (still running or idle)
        // give null too.
        val report = (end as? Phase.Finished)?.report
        if (report?.passed == true) return null
        if (end !is Phase.Failed && end !is Phase.Finished) return null
        val fromReport = report?.stages?.entries?.firstOrNull { it.value.startsWith("FAIL") }
            ?.let { it.key to (FAIL_STATUS.find(it.value)?.groupValues?.get(1) ?: "") }
        // A FAIL line seen on the console wins over the report's. The report's candidate is the
        // first stage in its own key order whose status starts with FAIL.
        val f = failLine ?: fromReport
        val last = tail.takeLast(TAIL_LINES)
        return if (f != null) {
            // A blank reason falls back to the report's fatal text. When that is also null,
            // summary() prints "no reason given".
            Failure(f.first, f.second.ifBlank { report?.fatal }, lastStage, code, last, logDir)
        } else {
            // For the launcher's own refusals the Failed message is the note.
            Failure(
                null,
                report?.fatal,
                lastStage,
                code,
                last,
                logDir,
                (end as? Phase.Failed)?.message?.takeIf {
                    // Only the launcher's own refusals carry their Failed message as the note. Any
                    // other exit without a FAIL line gets the crash wording in summary().
                    code in listOf(EXIT_PASSWORD_CANCELLED, EXIT_DRIVE_REFUSED, EXIT_NEEDS_DISK_ACCESS)
                },
            )
        }
    }

    /** The report parsed from one JSON line, or null if [line] is not one. */
    fun parseReport(line: String?): Report? = runCatching {
        // A null line throws here and a non-object line fails jsonObject; runCatching turns both
        // into null. The `return null` below is a non-local return from parseReport.
        val j = Json.parseToJsonElement(line!!.trim()).jsonObject
        // A line without `crucial_restore` is not a report: null, never fields
        // invented from absence.
        val result = j.str("crucial_restore") ?: return null
        Report(
            result,
            j["protected_unchanged"]?.jsonPrimitive?.booleanOrNull == true,
            j.str("fatal")?.ifEmpty { null },
            j["stages"]?.jsonObject?.mapValues { (_, v) -> v.jsonPrimitive.contentOrNull ?: "" } ?: emptyMap(),
            nothingWritten = j["nothing_written"]?.jsonPrimitive?.booleanOrNull == true,
        )
    }.getOrNull()

    // The launcher's exit codes.
    const val EXIT_VM_FAILED = 70
    const val EXIT_PASSWORD_CANCELLED = 75
    const val EXIT_DRIVE_REFUSED = 76
    const val EXIT_NEEDS_DISK_ACCESS = 77

    /** The phase a finished run lands in, from its exit [code], its [last]
     * (report) line and whether the drive was [unplugged] meanwhile. */
    fun outcome(drive: Drive, code: Int, last: String?, unplugged: Boolean, lastLine: String? = null): Phase {
        // The order of these branches matters. An unplug outranks everything except a passing
        // report. A report outranks the exit code, and a refused-before-writing report becomes
        // Failed rather than Finished.
        val report = parseReport(last)
        return when {
            unplugged && report?.passed != true -> Phase.Failed("The drive was unplugged during the restore. The run stopped; nothing outside its own folder is touched, and the copy from the last good run is kept. Plug it back in and tap RESTORE.")
            report != null && report.nothingWritten -> Phase.Failed("${report.fatal ?: "The drive was refused"}. Plug in the Crucial drive (label CRUCIAL-BACKUP).")
            report != null -> Phase.Finished(drive, report)
            code == EXIT_PASSWORD_CANCELLED -> Phase.Failed("The Mac password was not given, so the drive stayed with macOS. Nothing was changed. Tap RESTORE to try again.")
            // Exit 76 whose last line says "Operation not permitted" is treated like 77, because
            // both need Full Disk Access rather than a closed Finder window.
            code == EXIT_NEEDS_DISK_ACCESS ||
                (code == EXIT_DRIVE_REFUSED && lastLine?.contains("Operation not permitted") == true) ->
                Phase.Failed("macOS needs your permission for SEQ1 Sessions to use a whole drive. System Settings has been opened at Full Disk Access: switch SEQ1 Sessions on, then tap RESTORE again. Nothing on the drive was touched.")
            // substringAfter returns the whole line when the prefix is absent. The fallback text
            // is used only when lastLine is null.
            code == EXIT_DRIVE_REFUSED -> Phase.Failed("macOS did not hand the drive over: ${lastLine?.substringAfter("seq1-crucial-vm: ") ?: "it is in use"}. Close any Finder window on it and tap RESTORE.")
            code == EXIT_VM_FAILED -> Phase.Failed("The restore VM stopped: ${lastLine?.substringAfter("seq1-crucial-vm: ") ?: "no reason given"}. The previous copy on the drive is kept. Tap RESTORE to run it again.")
            else -> Phase.Failed("The restore stopped without a report (exit $code). The previous copy on the drive is kept. Tap RESTORE to run it again.")
        }
    }

    sealed interface Phase {
        data object Idle : Phase
        data class Found(val drive: Drive) : Phase
        data class Unlocking(val drive: Drive) : Phase
        data class Running(val drive: Drive, val stage: String, val line: String, val done: Int) : Phase
        data class Finished(val drive: Drive, val report: Report) : Phase
        data class Failed(val message: String) : Phase
    }

    /** The one line telling the user where the drive search stands. */
    fun advice(probe: Probe?): String = when {
        probe == null -> "Looking for the Crucial drive\u2026"
        !probe.vmReady -> "This copy of the app has no restore VM (${probe.missing}). Install the latest SEQ1 Sessions."
        probe.drives.isEmpty() -> "Plug in the Crucial drive (label CRUCIAL-BACKUP)."
        probe.drives.none { validUuid(it.uuid) && validDisk(it.disk) } -> "The drive found could not be identified. Plug in the Crucial drive (label CRUCIAL-BACKUP)."
        // Reached only when drives is non-empty; target() is null here whenever no single drive is
        // chosen.
        target(probe) == null -> "More than one drive could be the Crucial drive. Unplug the others."
        else -> "Crucial drive ready."
    }

    /** The one drive to restore onto: the single labelled valid drive, else the
     * single valid drive; null when there is none or more than one. */
    fun target(probe: Probe?): Drive? {
        // Drives with a malformed UUID or disk name are dropped before counting. Two labelled
        // drives give null even when an unlabelled one is also present.
        val d = (probe?.drives ?: emptyList()).filter { validUuid(it.uuid) && validDisk(it.disk) }
        val labelled = d.filter { it.labelled }
        return if (labelled.isNotEmpty()) labelled.singleOrNull() else d.singleOrNull()
    }

    private fun JsonObject.str(k: String): String? = this[k]?.jsonPrimitive?.contentOrNull
}
