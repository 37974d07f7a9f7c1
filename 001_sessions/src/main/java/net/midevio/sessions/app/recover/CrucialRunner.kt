package net.midevio.sessions.app.recover

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.jvm.internal.Ref
import net.midevio.kit.ui.KeyValueStore

/**
 * Drives the Crucial restore and owns everything the UI needs:
 * the latest [CrucialRestore.Probe] (what is sitting in the dock slot), the
 * in-flight [CrucialRestore.Phase] (with live per-stage byte progress),
 * and — while a run waits on the YubiKey — the YubiKey session itself.
 *
 * A watch loop ([start]) probes the slot, auto-starts a restore when a ready
 * drive arrives, and reminds when a backup is overdue.
 */
class CrucialRunner(
    private val host: CrucialRestore.Host,
    private val scope: CoroutineScope,
    private val prefs: KeyValueStore,
    private val notify: (title: String, message: String) -> Unit,
    /** Runs the YubiKey unlock for a session; returns the id handed to the run. */
    private val unlock: (suspend (YubiKeyUnlock.Session) -> String)?,
    private val now: () -> Long = { System.currentTimeMillis() },
    /** Receives the outcome of a finished or stopped run. */
    private val reportEnd: (passed: Boolean, line: String) -> Unit = { _, _ -> },
) {
    private val _probe = MutableStateFlow<CrucialRestore.Probe?>(null)
    private val _phase = MutableStateFlow<CrucialRestore.Phase>(CrucialRestore.Phase.Idle)
    private val _note = MutableStateFlow<String?>(null)
    private val _yk = MutableStateFlow<YubiKeyUnlock.Session?>(null)

    /** Bytes done / bytes total for the running stage. */
    private val _bytes = MutableStateFlow<Pair<Long, Long>?>(null)

    /** How many times the pane has been asked to show. */
    private val _open = MutableStateFlow(0)

    /** Session-local "don't show this again" for the idle card. */
    private val _dismissed = MutableStateFlow(false)

    /** Whether the pane is showing; picks the faster watch cadence. */
    @Volatile var visible: Boolean = false

    /** Drive UUIDs seen on the previous successful probe; null = nothing observed yet. */
    private var seen: Set<String>? = null

    /** The running watch loop, or null before [start]. */
    private var watcher: Job? = null

    /** The latest probe (null = never probed, or the probe failed). */
    val probe: StateFlow<CrucialRestore.Probe?> get() = _probe

    /** Where the run is in its lifecycle. */
    val phase: StateFlow<CrucialRestore.Phase> get() = _phase

    /** One-line banner: the message of the last failed run. */
    val note: StateFlow<String?> get() = _note

    /** The YubiKey session to collect the PIN for, or null. */
    val yk: StateFlow<YubiKeyUnlock.Session?> get() = _yk

    /** Live per-stage progress as (bytes so far, total bytes), or null when no byte figure applies. */
    val bytes: StateFlow<Pair<Long, Long>?> get() = _bytes

    /** Monotonic counter of requests to show the pane. */
    val openRequests: StateFlow<Int> get() = _open

    /** Session-only sticky hide for the idle card. */
    val dismissed: StateFlow<Boolean> get() = _dismissed

    private val _failure = MutableStateFlow<CrucialRestore.Failure?>(null)

    /** Why the last non-clean run did not finish. */
    val failure: StateFlow<CrucialRestore.Failure?> get() = _failure

    /** The last 20 non-blank lines the run emitted; kept in memory only. */
    private val tail = ArrayDeque<String>()

    /** The short name of the stage the stream last entered. */
    @Volatile private var lastStage: String? = null

    /** The first diagnostic failure line of the run, cleared at each run start. */
    @Volatile private var failLine: Pair<String, String>? = null

    /** When the last fully passed backup finished (ms), or null. */
    val lastPassMs: Long? get() = prefs.getString(K_LAST_PASS)?.toLongOrNull()

    /** The host's log text, or null when it cannot be read. */
    fun logText(): String? = try { host.logText() } catch (_: Throwable) { null }

    /** Reveals the host's log; failures are ignored. */
    fun revealLog() { try { host.revealLog() } catch (_: Throwable) { /* nothing sensible to say */ } }

    /** Picks up a detached run, then starts the watch loop. Does nothing when already started. */
    fun start() {
        if (watcher != null) return
        // adopt runs before the first tick, so seen already holds the resumed drive and the
        // Running phase makes tick skip.
        adopt()
        watcher = scope.launch {
            while (isActive) {
                tick()
                // visible is read on every cycle, so a change applies from the next delay.
                delay(if (visible) CRUCIAL_FAST_MS else CRUCIAL_SLOW_MS)
            }
        }
    }

    /** Advance the watcher by ONE cycle: probe the dock slot, fold the
     *  outcome into `_probe`/`_phase`, auto-start a restore for a newly
     *  arrived ready drive, and send the overdue reminder. Does nothing while
     *  a run is unlocking or running. */
    suspend fun tick() {
        // While a run is unlocking or running, tick changes nothing. The run's own follow loop
        // watches the slot, and a fresh Found/Idle must not overwrite Running.
        val busy = _phase.value is CrucialRestore.Phase.Unlocking ||
            _phase.value is CrucialRestore.Phase.Running
        if (busy) return

        val p = withContext(Dispatchers.IO) {
            try {
                host.probe()
            } catch (_: Throwable) {
                null
            }
        }
        _probe.value = p
        val target = CrucialRestore.target(p)
        // Auto-start and the Found card need both a target drive and a ready VM.
        val armed = target != null && p?.vmReady == true

        val next: CrucialRestore.Phase = when (val complete = _phase.value) {
            is CrucialRestore.Phase.Idle ->
                if (armed) CrucialRestore.Phase.Found(target!!) else CrucialRestore.Phase.Idle
            is CrucialRestore.Phase.Found ->
                if (armed) CrucialRestore.Phase.Found(target!!) else CrucialRestore.Phase.Idle
            // A finished run's card clears once its drive is no longer in the slot;
            // a failed probe keeps it.
            is CrucialRestore.Phase.Finished ->
                if (p != null && p.drives.none { it.uuid == complete.drive.uuid }) CrucialRestore.Phase.Idle
                else complete
            // A failed run leaves its message in the note.
            is CrucialRestore.Phase.Failed -> {
                // A Failed phase lasts one tick; its message moves to the banner before the phase
                // becomes Found or Idle.
                _note.value = complete.message
                if (armed) CrucialRestore.Phase.Found(target!!) else CrucialRestore.Phase.Idle
            }
            else -> complete
        }
        _phase.value = next

        // Auto-start only when the drive was not in the previous snapshot.
        val present: Set<String>? = p?.drives?.map { it.uuid }?.toSet()
        if (target != null && p != null && armed) {
            // Fires only for a drive absent from the last successful probe, and only 20 h or more
            // after the last pass. With a pass 10 h ago, nothing starts.
            if (arrivedNow(seen, target.uuid) && shouldAutoStart(lastPassMs, now())) {
                if (unlock != null) {
                    notify("Crucial drive plugged in", "Enter your YubiKey PIN in SEQ1 Sessions to back up to it.")
                    // A counter rather than a flag, so each request is a new StateFlow value even
                    // when the pane was asked to show before.
                    _open.value = _open.value + 1
                    restore(target)
                }
            }
        }
        // A failed probe does not change what was seen.
        if (p != null) seen = present

        // Recurring overdue reminder until a backup passes.
        if (p != null && !armed) {
            // Reminders need a successful probe with no ready drive in the slot.
            val last = prefs.getString(K_LAST_REMINDER)?.toLongOrNull()
            if (staleReminderDue(lastPassMs, last, now())) {
                // The reminder time is stored before notifying, which spaces reminders at least 7
                // days apart.
                prefs.putString(K_LAST_REMINDER, now().toString())
                notify(
                    "Crucial backup is due",
                    staleLine(lastPassMs, now()) + " Plug in the Crucial drive to back up.",
                )
            }
        }
    }

    /** Open the YubiKey gate and, if it succeeds, run the restore on [drive]
     *  with the id it returned. Callable from a tap or the auto-start.
     *  Ignored while a run is already unlocking or running. */
    fun restore(drive: CrucialRestore.Drive) {
        val gate = unlock
        if (gate == null) {
            _phase.value = CrucialRestore.Phase.Failed("This build cannot use the YubiKey, so it cannot open the drive.")
            return
        }
        // A second tap or auto-start while a run is unlocking or running is ignored.
        if (_phase.value is CrucialRestore.Phase.Unlocking || _phase.value is CrucialRestore.Phase.Running) return
        val session = YubiKeyUnlock.Session()
        // The session is published before the phase changes, so the PIN prompt has something to
        // answer.
        _yk.value = session

        _note.value = null
        _bytes.value = null
        _dismissed.value = false
        _failure.value = null
        _phase.value = CrucialRestore.Phase.Unlocking(drive)
        scope.launch {
            // Any failure from the gate, including a wrong PIN, ends in Failed. The YubiKey
            // session is cleared either way.
            val r = runCatching { gate(session) }
            _yk.value = null
            r.exceptionOrNull()?.let { e ->
                _phase.value = CrucialRestore.Phase.Failed(
                    e.message ?: "The YubiKey did not open the key. Tap RESTORE to try again.",
                )
                return@launch
            }
            _phase.value = CrucialRestore.Phase.Running(
                drive, "guards", "macOS asks for your Mac password to hand the drive to the restore VM…", 0,
            )
            // getOrThrow cannot throw here; the failure case returned above.
            follow(drive) { onLine -> host.run(drive, r.getOrThrow(), onLine) }
        }
    }

    /** On start, pick up a run the host left detached and follow it through
     *  the same [follow] loop a fresh run uses. Returns whether one was found. */
    private fun adopt(): Boolean {
        // A throwing detached() is treated as no detached run.
        val drive = runCatching { host.detached() }.getOrNull() ?: return false
        // Mark it present so the watcher does not treat it as newly plugged in.
        seen = setOf(drive.uuid)
        _note.value = null
        _bytes.value = null
        _dismissed.value = false
        _failure.value = null
        _phase.value = CrucialRestore.Phase.Running(drive, "guards", RESUMED_LINE, 0)
        scope.launch { follow(drive) { onLine -> host.resume(onLine) } }
        return true
    }

    /** Drive one restore run to completion and settle the phase — the
     *  shared back half of a fresh run ([restore]) and a resumed one ([adopt]).
     *  Records the pass time, notifies, and reports the outcome. */
    private suspend fun follow(
        drive: CrucialRestore.Drive,
        go: (onLine: (String) -> Unit) -> Pair<Int, String?>,
    ) {
        // Watch the target drive for its removal while the run is going.
        coroutineScope {
            // Set only by the removal watch. Once true it stays true for this run.
            val left = Ref.BooleanRef()
            val watch = launch {
                while (isActive) {
                    delay(CRUCIAL_FAST_MS)
                    val seenNow = withContext(Dispatchers.IO) { runCatching { host.probe() }.getOrNull() }
                    if (seenNow != null && seenNow.drives.none { it.uuid == drive.uuid }) {
                        left.element = true
                        break
                    }
                }
            }
            val remote = Ref.ObjectRef<String?>()
            // Per-run diagnostics are reset here so a previous run's tail, stage or failure line
            // cannot leak into this run's Failure.
            synchronized(tail) { tail.clear() }
            lastStage = null
            failLine = null
            // The wrapper keeps the last non-blank line in remote, so the verdict sees what the
            // run said last even if its returned text differs. Every line still reaches onLine,
            // blank ones included.
            val (code, last) = try {
                withContext(Dispatchers.IO) { go { line ->
                    if (line.isNotBlank()) remote.element = line
                    onLine(line)
                } }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                watch.cancel()
                _bytes.value = null
                val msg = e.message ?: "The restore could not be started."
                _phase.value = CrucialRestore.Phase.Failed(msg)
                notify("Crucial backup stopped", msg)
                runCatching { reportEnd(false, msg) }
                return@coroutineScope
            }
            // coroutineScope waits for its children, and the removal watch only ends on its own
            // when the drive leaves. Without this cancel, follow would hang until the drive was
            // unplugged.
            watch.cancel()
            // Re-check the slot once the run has ended.
            if (!left.element) {
                // The watch polls every 3 s and can miss a removal in the last interval, so the
                // slot is checked once more. A failed probe counts as still present.
                val outcome = withContext(Dispatchers.IO) { runCatching { host.probe() }.getOrNull() }
                left.element = outcome?.drives?.none { it.uuid == drive.uuid } == true
            }
            _bytes.value = null

            val verdict = CrucialRestore.outcome(drive, code, last, left.element, remote.element)
            val fail = failLine
            val stage = lastStage
            val transcript = synchronized(tail) { tail.toList() }
            val dir = runCatching { host.logDir() }.getOrNull()
            val fault = CrucialRestore.failureOf(verdict, code, fail, stage, transcript, dir)
            _failure.value = fault

            _phase.value = verdict
            // The line shown in the notification and the report.
            val failLine = fault?.let {
                // When the drive left, or the failure has a note but no fail line on a Failed
                // verdict, the run's own message is used with the exit code, e.g. "… (exit 1)".
                // Otherwise the failure summary is used.
                if (left.element || (it.noFailLine && it.note != null && verdict is CrucialRestore.Phase.Failed)) {
                    val said = (verdict as? CrucialRestore.Phase.Failed)?.message ?: it.summary()
                    "$said (exit $code)"
                } else {
                    it.summary()
                }
            }
            when {
                // Only a fully passed run writes K_LAST_PASS, which gates both auto-start and the
                // overdue reminder.
                verdict is CrucialRestore.Phase.Finished && verdict.report.passed -> {
                    prefs.putString(K_LAST_PASS, now().toString())
                    val line = if (verdict.report.safeToUnplug) {
                        "Every stage passed. Safe to unplug the drive."
                    } else {
                        "Every stage passed, but the Start9 check did not: leave the drive in."
                    }
                    notify("Crucial backup done", line)
                    // A throwing reportEnd is swallowed so it cannot fail the coroutine in scope.
                    runCatching { reportEnd(true, line) }
                }
                verdict is CrucialRestore.Phase.Finished -> {
                    val line = failLine ?: "Open Recover in SEQ1 Sessions to see which step failed."
                    notify("Crucial backup did not finish", line)
                    runCatching { reportEnd(false, line) }
                }
                verdict is CrucialRestore.Phase.Failed -> {
                    val line = failLine ?: verdict.message
                    notify("Crucial backup stopped", line)
                    runCatching { reportEnd(false, line) }
                }
            }
        }
    }

    /** Passes the entered PIN to the waiting YubiKey session. */
    fun pin(pin: String) {
        // With no waiting session the PIN is dropped.
        _yk.value?.pin(pin)
    }

    /** Cancel the YubiKey prompt, and the run if one is going. */
    fun cancel() {
        _yk.value?.cancel()
        // During Unlocking only the YubiKey session is cancelled; host.cancel is called only for a
        // running restore.
        if (_phase.value is CrucialRestore.Phase.Running) host.cancel()
    }

    /** Hide the idle card for this session. */
    fun dismiss() {
        _dismissed.value = true
    }

    /** One streamed line: kept in the 20-line tail, checked for the stage it
     *  enters and for a failure line, then either applied as byte progress
     *  or folded into the running phase (a stage entry advances `done`, any
     *  other line becomes the label). No phase change once the run is no
     *  longer running. */
    private fun onLine(line: String) {
        // The tail holds at most 20 lines and is locked because lines arrive on the IO thread.
        if (line.isNotBlank()) synchronized(tail) { tail.addLast(line); while (tail.size > CrucialRestore.TAIL_LINES) tail.removeFirst() }
        CrucialRestore.stageOf(line)?.let { lastStage = it.first }
        // Only the first failure line of a run is kept.
        if (failLine == null) failLine = CrucialRestore.failLineOf(line)

        // A `progress <stage>: <done>/<total>` line only updates the bytes readout.
        Companion.progressOf(line)?.let { (stage, done, total) ->
            val current = _phase.value as? CrucialRestore.Phase.Running
            // A progress line for another stage than the running one is ignored.
            if (current == null || current.stage == stage) _bytes.value = done to total
            // Progress lines never change the phase or its label.
            return
        }

        val entered = CrucialRestore.stageOf(line)
        val current = _phase.value as? CrucialRestore.Phase.Running ?: return

        // Entering a new stage clears the previous stage's byte figure.
        if (entered != null) _bytes.value = null
        _phase.value = if (entered != null) {
            current.copy(
                stage = entered.first,
                line = "${CrucialRestore.stageLabel(entered.first)}: ${entered.second}",
                done = current.done + 1,
            )
        } else {
            // The label is the text after the first "] ", at most 160 chars. "[x] copying" gives
            // "copying"; a line without "] " is used whole.
            current.copy(line = line.substringAfter("] ").take(160))
        }
    }

    companion object {
        /** The prefs key recording when the last passed run finished (ms). */
        private const val K_LAST_PASS = "crucial_last_pass_ms"
        private const val K_LAST_REMINDER = "crucial_last_reminder_ms"

        /** The label shown while following a run picked up at start. */
        const val RESUMED_LINE = "This backup kept running while SEQ1 Sessions was closed. Picking it back up…"

        /** Watch cadence while the pane is visible / hidden. */
        const val CRUCIAL_FAST_MS = 3_000L
        const val CRUCIAL_SLOW_MS = 10_000L

        /**
         * Anchored at the line end; the stage is lowercase letters and underscores.
         */
        private val PROGRESS = Regex("progress ([a-z_]+): ([0-9]+)/([0-9]+)$")

        /** Parses a progress line into (stage, done, total); done is capped at total. */
        fun progressOf(line: String): Triple<String, Long, Long>? {
            val m = PROGRESS.find(line) ?: return null
            // A digit run too long for Long makes toLong throw NumberFormatException.
            val total = m.groupValues[3].toLong()
            // A zero total is rejected, so "progress copy: 5/0" gives null.
            if (total <= 0) return null
            // "progress copy: 150/100" gives ("copy", 100, 100).
            return Triple(m.groupValues[1], m.groupValues[2].toLong().coerceAtMost(total), total)
        }

        /** No auto-start within 20 hours of the last passed backup. */
        const val RECENT_MS = 20L * 60 * 60 * 1000
        /** A backup older than 100 days is overdue. */
        const val STALE_MS = 100L * 24 * 60 * 60 * 1000
        /** The overdue reminder repeats at most weekly. */
        const val REMIND_EVERY_MS = 7L * 24 * 60 * 60 * 1000

        /** True when [uuid] was not in the previous snapshot (or none was taken yet). */
        fun arrivedNow(seen: Set<String>?, uuid: String): Boolean = seen == null || uuid !in seen

        /**
         * A null lastPass always allows auto-start.
         */
        fun shouldAutoStart(lastPass: Long?, now: Long): Boolean =
            lastPass == null || now - lastPass >= RECENT_MS

        fun stale(lastPass: Long?, now: Long): Boolean =
            lastPass == null || now - lastPass >= STALE_MS

        /**
         * Due only when the backup is stale and no reminder was sent in the last 7 days, or none
         * ever.
         */
        fun staleReminderDue(lastPass: Long?, lastReminder: Long?, now: Long): Boolean =
            stale(lastPass, now) && (lastReminder == null || now - lastReminder >= REMIND_EVERY_MS)

        /**
         * Days are floored; 100.9 days reads "100 days".
         */
        fun staleLine(lastPass: Long?, now: Long): String =
            if (lastPass == null) "The Crucial drive has never been backed up from this Mac."
            else "The last Crucial backup was ${(now - lastPass) / 86_400_000} days ago."
    }
}
