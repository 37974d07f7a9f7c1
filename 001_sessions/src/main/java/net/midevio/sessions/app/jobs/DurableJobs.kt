package net.midevio.sessions.app.jobs

import java.io.File
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import net.midevio.sessions.app.AppHost

/**
 * Long-running work that must tell the truth about an app that can be killed mid-run: every
 * update is saved to disk, and anything that was running when the app comes back is shown as
 * interrupted with a reason rather than stuck "running". Updates are also passed to [report],
 * throttled.
 *
 * One per kind of job at a time. A job is recorded before it starts, and an orphaned running
 * record is interrupted on the next open — that is what stops a label that never clears.
 */
class DurableJobs(
    private val dir: File,
    private val scope: CoroutineScope,
    /** Held while a job runs and closed when it ends. */
    private val keepAlive: (Job) -> AutoCloseable = { AutoCloseable {} },
    /** Told about a job's latest state; at most every [REPORT_EVERY_MS], except on start and end. */
    private val report: suspend (Job) -> Unit = {},
    private val now: () -> Long = { System.currentTimeMillis() },
) {

    data class Job(
        val id: String,
        val kind: String,
        val title: String,
        val status: Status,
        val fraction: Float?,
        val line: String,
        val startedAt: Long,
        val updatedAt: Long,
        /** Who this is about, where that matters. Empty when nobody. */
        val subject: String = "",
    ) {
        val running get() = status == Status.Running
    }

    enum class Status { Running, Done, Failed, Interrupted }

    private val _jobs = MutableStateFlow<List<Job>>(emptyList())
    val jobs: StateFlow<List<Job>> = _jobs

    private val lock = Any()
    private val lastSave = HashMap<String, Long>()
    private val lastReport = HashMap<String, Long>()

    init {
        dir.mkdirs()
        // KEEP_MS is 604,800,000 ms, seven days.
        val cutoff = now() - KEEP_MS
        // Only names ending in ".json" are read, so a leftover ".json.tmp" is never taken for a
        // record.
        val live = dir.listFiles { f -> f.name.endsWith(".json") }.orEmpty()
            .mapNotNull { runCatching { decode(it.readText()) }.getOrNull() }
            // Old enough to be irrelevant; running ones are the point and are always kept to be
            // shown as interrupted.
            .filter { it.updatedAt >= cutoff || it.running }
            .map { j ->
                // Anything running when we open was running when we last died. Say so, and stop
                // calling it running.
                if (j.running) {
                    // Saved now, so the interrupted state survives even if this job is never
                    // touched again.
                    j.copy(
                        status = Status.Interrupted,
                        line = INTERRUPTED_LINE,
                        updatedAt = now(),
                    ).also { save(it) }
                } else j
            }
            .sortedByDescending { it.startedAt }
            .take(MAX_KEPT)
        _jobs.value = live
        // Only ever keep the live ones, so the directory cannot grow forever.
        val keep = live.map { "${it.id}.json" }.toSet()
        // Removes anything not kept, including records that would not parse.
        dir.listFiles().orEmpty()
            .filter { it.name.endsWith(".json") && it.name !in keep }
            .forEach { it.delete() }
    }

    /** The most recent job of a kind, running or not. */
    fun latest(kind: String): Job? = _jobs.value.firstOrNull { it.kind == kind }

    /** The job of a kind that is running right now, if any. There is at most one per kind. */
    fun running(kind: String): Job? = _jobs.value.firstOrNull { it.kind == kind && it.running }

    fun get(id: String): Job? = _jobs.value.firstOrNull { it.id == id }

    /**
     * Start work that has nothing to hand back to whoever started it. It runs in [scope], so the
     * screen that started it can go away without taking it along.
     *
     * When a job of this kind is already running, nothing new is created; the existing job is
     * returned.
     *
     * [keepAlive] is held for the duration of the work.
     */
    fun start(
        kind: String,
        title: String,
        subject: String = "",
        failLine: String = "It stopped unexpectedly. Try again.",
        body: suspend (Handle) -> String,
    ): Job {
        // begin refused because one was running, but it may have ended since, so fall back to the
        // most recent of the kind.
        val job = begin(kind, title, subject) ?: return running(kind) ?: latest(kind)!!
        // A keepAlive that throws does not stop the job; the work runs without it.
        val alive = runCatching { keepAlive(job) }.getOrNull()
        scope.launch {
            try {
                try {
                    val done = body(Handle(job.id))
                    finish(job.id, Status.Done, done, fraction = 1f)
                } catch (e: Failed) {
                    finish(job.id, Status.Failed, e.message ?: failLine, fraction = null)
                } catch (e: CancellationException) {
                    // The app is leaving. Do not claim an outcome for work that did not get one.
                    finish(job.id, Status.Interrupted, INTERRUPTED_LINE, null)
                    // Rethrown so the coroutine still ends as cancelled.
                    throw e
                } catch (e: Throwable) {
                    // With failLine "Failed." and message "timeout" this reads "Failed.
                    // (timeout)".
                    finish(job.id, Status.Failed, "$failLine${e.message?.let { " ($it)" } ?: ""}", null)
                }
            } finally {
                runCatching { alive?.close() }
            }
        }
        return job
    }

    /**
     * Work happening now, which hands back its own result.
     *
     * It still gets a job, so its progress is recorded, and a second one cannot start while this
     * one is running.
     */
    suspend fun <T> track(
        kind: String,
        title: String,
        outcome: (T) -> Pair<Status, String>,
        body: suspend (Handle) -> T,
    ): T? {
        // Returns null without running body when this kind is already running.
        val job = begin(kind, title, "") ?: return null
        val alive = runCatching { keepAlive(job) }.getOrNull()
        try {
            return try {
                val r = body(Handle(job.id))
                val (status, line) = outcome(r)
                // A non-Done outcome keeps the last fraction rather than showing complete.
                finish(job.id, status, line, fraction = if (status == Status.Done) 1f else null)
                r
            } catch (e: CancellationException) {
                finish(job.id, Status.Interrupted, INTERRUPTED_LINE, null)
                throw e
            } catch (e: Throwable) {
                finish(job.id, Status.Failed, e.message ?: "It stopped unexpectedly. Try again.", null)
                // Rethrown so the caller sees the same error the job recorded.
                throw e
            }
        } finally {
            runCatching { alive?.close() }
        }
    }

    /** Returns null when a job of this kind is already running. */
    private fun begin(kind: String, title: String, subject: String): Job? {
        val j = synchronized(lock) {
            // The check and the insert share one lock, so two starts of the same kind cannot both
            // see nothing running. The return leaves begin and releases the lock.
            if (running(kind) != null) return null
            val t = now()
            Job(
                id = UUID.randomUUID().toString(),
                kind = kind,
                title = title,
                status = Status.Running,
                fraction = null,
                line = "Starting…",
                startedAt = t,
                updatedAt = t,
                subject = subject,
            ).also { save(it); _jobs.value = (listOf(it) + _jobs.value).take(MAX_KEPT) }
        }
        mirror(j, force = true)
        return j
    }

    /**
     * Only an ended one goes, and only this one: a running job is never taken away from the work
     * that belongs to it.
     */
    fun dismiss(id: String) {
        synchronized(lock) {
            val j = get(id) ?: return
            if (j.running) return
            _jobs.value = _jobs.value.filterNot { it.id == id }
        }
        // The file is deleted outside the lock; the job is already gone from the list.
        File(dir, "$id.json").delete()
    }

    private fun finish(id: String, status: Status, line: String, fraction: Float?) {
        // A null fraction keeps the last one, so a failed or interrupted job still shows how far
        // it got.
        update(id, force = true) { it.copy(status = status, line = line, fraction = fraction ?: it.fraction) }
    }

    private fun update(id: String, force: Boolean = false, f: (Job) -> Job) {
        val changed: Job
        synchronized(lock) {
            val cur = get(id) ?: return
            // Once a job has ended, late progress and a second finish are ignored, so an outcome
            // is never overwritten or reopened.
            if (!cur.running) return
            changed = f(cur).copy(updatedAt = now())
            val t = now()
            // Progress can arrive several times a second, and a file write per tick is slow.
            // Saving every SAVE_EVERY_MS is enough — a crash loses at most that, not the job.
            if (force || t - (lastSave[id] ?: 0L) >= SAVE_EVERY_MS) {
                lastSave[id] = t
                save(changed)
            }
            // Published on every tick, even when the save was skipped.
            _jobs.value = _jobs.value.map { if (it.id == id) changed else it }
        }
        mirror(changed, force)
    }

    /**
     * Hand the job to [report]. Latest-wins, at most once every [REPORT_EVERY_MS] per job unless
     * forced.
     */
    private fun mirror(j: Job, force: Boolean) {
        val t = now()
        synchronized(lastReport) {
            // With no earlier report the last time counts as 0, so the first one always goes
            // through.
            if (!force && t - (lastReport[j.id] ?: 0L) < REPORT_EVERY_MS) return
            lastReport[j.id] = t
        }
        // Runs in scope outside any lock; a failing report is swallowed and never affects the job.
        scope.launch { runCatching { report(j) } }
    }

    private fun save(j: Job): Result<Unit> {
        // Write to a temp file and rename, so a kill mid-write cannot leave a record that will not
        // parse.
        return runCatching {
            val tmp = File(dir, "${j.id}.json.tmp")
            tmp.writeText(encode(j).toString())
            // Some platforms refuse to rename over an existing file, so the old record is removed
            // first and the rename is tried again.
            if (!tmp.renameTo(File(dir, "${j.id}.json"))) {
                File(dir, "${j.id}.json").delete()
                tmp.renameTo(File(dir, "${j.id}.json"))
            }
        }
    }

    /** Thrown by a body to fail with a message meant for the person, not a stack trace. */
    class Failed(message: String) : Exception(message)

    /** Handed to the body, which does the work and says how it is getting on. */
    inner class Handle(val id: String) {
        /** `fraction` is null while the size of the work is not yet known; otherwise it is clamped to 0..1. */
        fun progress(fraction: Float?, line: String) = update(id) {
            // 1.2 becomes 1.0 and -0.1 becomes 0.0.
            it.copy(fraction = fraction?.coerceIn(0f, 1f), line = line)
        }
    }

    companion object {
        const val INTERRUPTED_LINE =
            "Sessions was closed while this was running, so it did not finish. Start it again."

        /** At most this often, mid-run. Starts and endings are always written. */
        const val SAVE_EVERY_MS = 2_000L
        const val REPORT_EVERY_MS = 15_000L

        /** Finished jobs older than this are dropped. */
        const val KEEP_MS = 7L * 24 * 60 * 60 * 1000
        const val MAX_KEPT = 20

        // One per host, so every caller sees the same jobs.
        private val byHost = WeakHashMap<AppHost, DurableJobs>()

        fun of(app: AppHost): DurableJobs = synchronized(byHost) {
            byHost.getOrPut(app) { DurableJobs(File(app.storageDir, "jobs"), app.appScope, app::keepAlive, { job -> app.reportJob(job) }) }
        }

        fun encode(j: Job): JsonObject = buildJsonObject {
            put("id", j.id)
            put("kind", j.kind)
            put("title", j.title)
            // Written lowercase and read back by uppercasing the first letter, "interrupted" →
            // Interrupted. Renaming an entry makes older records fail to decode, and open then
            // deletes them.
            put("status", j.status.name.lowercase())
            j.fraction?.let { put("fraction", it) }
            put("line", j.line)
            put("started_at", j.startedAt)
            put("updated_at", j.updatedAt)
            put("subject", j.subject)
        }

        fun decode(text: String): Job {
            val o = Json.parseToJsonElement(text) as JsonObject
            // A missing required key throws; open drops that record and then deletes its file.
            fun s(k: String) = o[k]?.jsonPrimitive?.content ?: error("missing $k")
            return Job(
                id = s("id"),
                kind = s("kind"),
                title = s("title"),
                status = Status.valueOf(s("status").replaceFirstChar { it.uppercase() }),
                fraction = o["fraction"]?.jsonPrimitive?.floatOrNull,
                line = s("line"),
                startedAt = o["started_at"]?.jsonPrimitive?.longOrNull ?: 0,
                updatedAt = o["updated_at"]?.jsonPrimitive?.longOrNull ?: 0,
                subject = o["subject"]?.jsonPrimitive?.content ?: "",
            )
        }
    }
}
