package net.midevio.sessions.app.recover

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.jobs.DurableJobs

/**
 * What a download attempt means for the screen. Pure.
 *
 * AwaitingCosign counts as OK, an Unreachable attempt is retried while [attempt] is below
 * [maxAttempts], and anything else has failed.
 */
internal fun fetchVerdict(r: Result<Any?>, attempt: Int, maxAttempts: Int = 20): FetchVerdict =
    r.fold(
        onSuccess = { FetchVerdict.OK },
        onFailure = { e ->
            when {
                // This is checked first, so it is always OK regardless of the attempt count.
                e is RestoreImage.AwaitingCosign -> FetchVerdict.OK
                // With the default of 20, attempts 1 to 19 retry and attempt 20 fails.
                e is RestoreImage.Unreachable && attempt < maxAttempts -> FetchVerdict.RETRY
                else -> FetchVerdict.FAILED
            }
        },
    )

/**
 * Process-scoped, resumable download of the restore image. A `Mutex`
 * refuses overlapping runs. `state` is collectable while another screen is
 * on top; runs are tracked through `DurableJobs` (this object's
 * `jobProgress`/`ending` feed the job's row).
 */
object RestoreImageDownload {
    sealed interface State {
        data object Idle : State
        data class Busy(val progress: RestoreImage.Progress) : State
        data class Done(val version: String, val updated: Boolean) : State
        /** A new image is waiting for a co-signature; the held one stays. */
        data object AwaitingCosign : State
        /** Any other failure; [kept] is the size of the partial download
         *  left on disk. */
        data class Failed(val message: String, val kept: Long) : State
    }

    /** Job id the download is tracked under in `DurableJobs`. */
    const val JOB = "restore-image-download"

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    /** The ARM64 image's analogue of [state]; every other image reports
     *  into [state]. */
    private val _armState = MutableStateFlow<State>(State.Idle)
    val armState: StateFlow<State> = _armState

    private val mutex = Mutex()

    /**
     * SupervisorJob keeps one failed run from cancelling the scope and every later `start`.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The last finished run's result, across both images. Null until the
     *  first run ends. */
    @Volatile private var last: Result<RestoreImage.Outcome>? = null

    /** True while a download run is in flight. */
    val running: Boolean get() = mutex.isLocked

    /** Test hook: set UI state without running a download. */
    internal fun showForTest(s: State) { _state.value = s }

    /** Starts [run] in the background unless a run is already in flight. */
    fun start(
        app: AppHost,
        base: String = "https://media.restore-images.example/dr/restore-image/",
        key: String = "ga2dzlHJZyyOE/bOEz8M4MbzEoFRMwTzflZkn+zY7HM=",
    ) {
        // A quick check only; if two calls pass it together, `run`'s tryLock still lets just one
        // proceed and the other returns null.
        if (mutex.isLocked) return
        scope.launch { run(app, base, key) }
    }

    /**
     * Refresh the image at [base] if a newer signed one exists, reporting
     * into [armState] for ARM64 images and into [state] otherwise. Returns
     * null without running when another run is in flight.
     */
    suspend fun run(
        app: AppHost,
        base: String = "https://media.restore-images.example/dr/restore-image/",
        key: String = "ga2dzlHJZyyOE/bOEz8M4MbzEoFRMwTzflZkn+zY7HM=",
    ): Result<RestoreImage.Outcome>? {
        // tryLock, not lock, so an overlapping call returns null at once instead of queueing a
        // second download.
        if (!mutex.tryLock()) return null
        // Both images share one mutex, so an ARM64 run and any other run never overlap.
        val flow = if (RestoreImage.archOf(base) == RestoreImage.Arch.ARM64) _armState else _state
        try {
            flow.value = State.Busy(RestoreImage.Progress.Checking)
            val jobs = DurableJobs.of(app)
            val title = if (RestoreImage.archOf(base) == RestoreImage.Arch.ARM64)
                "Downloading the Mac VM restore image" else "Downloading the restore image"
            // Run as a tracked job; when tracking yields no result, run
            // inline instead.
            val result = jobs.track(JOB, title, ::ending) {
                refresh(app, base, key, flow) { p ->
                    val (f, line) = jobProgress(p)
                    it.progress(f, line)
                }
            } ?: refresh(app, base, key, flow) { }
            flow.value = result.fold(
                onSuccess = { out ->
                    when (out) {
                        is RestoreImage.Outcome.Unchanged -> State.Done(out.pointer.version, false)
                        is RestoreImage.Outcome.Updated -> State.Done(out.pointer.version, true)
                    }
                },
                onFailure = { e ->
                    if (e is RestoreImage.AwaitingCosign) State.AwaitingCosign
                    else State.Failed(e.message ?: "The download failed.", keptBytes(app, base))
                },
            )
            // Stored before the unlock, so `awaitResult` never sees the previous run's result.
            last = result
            return result
        } finally {
            // The lock is released in `finally`, even if `track` throws or the coroutine is
            // cancelled; refresh errors are already caught by `runCatching`.
            mutex.unlock()
        }
    }

    /**
     * Wait until no run is in flight and return the last run's result, or
     * a failure when no run has finished yet.
     */
    suspend fun awaitResult(): Result<RestoreImage.Outcome> {
        // Taking and at once releasing the lock waits for any in-flight run to finish; `last` is
        // read after that run has stored its result.
        mutex.lock()
        mutex.unlock()
        return last ?: Result.failure(IllegalStateException("The download ended without a result."))
    }

    private fun refresh(
        app: AppHost,
        base: String,
        key: String,
        flow: MutableStateFlow<State>,
        onP: (RestoreImage.Progress) -> Unit,
    ): Result<RestoreImage.Outcome> = runCatching {
        RestoreImage.refresh(app.storageDir, app.http, app.identityPubkey, base, key) { p ->
            flow.value = State.Busy(p)
            onP(p)
        }
    }

    /** Fraction and line for the job's progress row; checking has no
     *  fraction, nor has verifying before the total is known. */
    internal fun jobProgress(p: RestoreImage.Progress): Pair<Float?, String> = when (p) {
        RestoreImage.Progress.Checking -> null to "Checking for a new image…"
        is RestoreImage.Progress.Downloading ->
            (p.done.toFloat() / p.total) to "${p.done / 1_000_000} of ${p.total / 1_000_000} MB"
        is RestoreImage.Progress.Retrying ->
            (p.done.toFloat() / p.total) to "Connection dropped, resuming in ${p.inSecs} s (${p.done / 1_000_000} MB kept)"
        is RestoreImage.Progress.Verifying ->
            (if (p.total > 0L) p.done.toFloat() / p.total else null) to "Checking the download against its signature…"
    }

    /** The job's final status and note for a finished run. */
    internal fun ending(r: Result<RestoreImage.Outcome>): Pair<DurableJobs.Status, String> {
        val e = r.exceptionOrNull() ?: return DurableJobs.Status.Done to when (val out = r.getOrThrow()) {
            is RestoreImage.Outcome.Unchanged -> "Up to date: image ${out.pointer.version}."
            is RestoreImage.Outcome.Updated -> "Downloaded and checked: image ${out.pointer.version}."
        }
        // Waiting for a co-signature ends the job as Done, not Failed, since the held image is
        // kept.
        return if (e is RestoreImage.AwaitingCosign) {
            DurableJobs.Status.Done to "A new image is waiting for your co-signature; the held one stays."
        } else {
            DurableJobs.Status.Failed to (e.message ?: "The download failed.")
        }
    }

    /**
     * Sums the files in the image's "partial" directory; 0 when that directory is missing.
     */
    private fun keptBytes(app: AppHost, base: String): Long =
        File(RestoreImage.dir(app.storageDir, RestoreImage.archOf(base)), "partial")
            .listFiles()?.sumOf { it.length() } ?: 0L
}
