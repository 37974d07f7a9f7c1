package net.midevio.sessions.app.ui

import androidx.compose.ui.graphics.Color
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.jobs.DurableJobs
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.app.recover.RestoreImageDownload
import net.midevio.sessions.app.recover.StickTarget
import net.midevio.sessions.app.recover.StickWriter

/**
 * Runs the stick write as a durable job keyed by the target's id. Each check before w.write throws
 * DurableJobs.Failed, so a refused step never touches the stick.
 */
fun startStickWrite(
    app: AppHost,
    jobs: DurableJobs,
    w: StickWriter,
    target: StickTarget,
    held: RestoreImage.Pointer?,
    key: String,
): DurableJobs.Job =
    jobs.start(
        "stick-write",
        "Writing the restore stick",
        target.id,
        "Writing the stick stopped unexpectedly. Unplug it, plug it back in and tap WRITE again.",
    ) { job ->
        job.progress(0f, "Checking the image signature and hash…")
        // A failed check surfaces its own message, and a null result means no image is held. These
        // are two separate user messages.
        val cached =
            withContext(Dispatchers.IO) { checkCached(app, key, held, job) }
                .getOrElse { throw DurableJobs.Failed(it.message ?: "The restore image failed its check.") }
                ?: throw DurableJobs.Failed(
                    "This device has no restore image yet. Connect to Wi-Fi and tap Fetch now."
                )
        // An image too old to carry the stick's own key cannot be written.
        if (withContext(Dispatchers.IO) { ownKeyFor(cached) } == null)
            throw DurableJobs.Failed(
                "This image is too old to carry the stick's own key. Tap FETCH NOW for the " +
                    "current image, then WRITE again."
            )
        // The paired signer signs the stick's own key; the user approves it once.
        job.progress(null, "Approve in Amber: this signs the stick's own key.")
        // A null patch means the signer did not sign, and nothing has been written at that point.
        val patch =
            stickKeyPatch(app, cached.file, cached.pointer.sha256)
                ?: throw DurableJobs.Failed(
                    "Amber did not sign the stick's key, so Rescue could not open it. Nothing was " +
                        "written. Tap WRITE to try again."
                )
        job.progress(null, "Preparing the stick…")
        // Computed only after signing because the expected hash depends on the patch, which
        // w.write also receives.
        val expectedHash = withContext(Dispatchers.IO) { expectedHash(cached, patch) }
        job.progress(0f, "Writing… keep the stick plugged in.")
        // A non-null return is an error message and becomes the job's failure. Null means written
        // and checked.
        w.write(
                target,
                cached.file,
                cached.pointer.bytes,
                expectedHash,
                { fraction ->
                    // At ~100% the write is done and the stick is being read back to check it.
                    job.progress(
                        fraction,
                        if (fraction < 0.999f) "Writing… keep the stick plugged in."
                        else "Reading the stick back to check it…",
                    )
                },
                patch,
            )
            ?.let { throw DurableJobs.Failed(it) }
        "Done and checked. Plug the stick into the server; Rescue opens it in one tap."
    }

/**
 * Whole decimal megabytes, truncated, with UK grouping: 1_234_567_890 gives "1,234".
 */
private fun mb(b: Long) = String.format(Locale.UK, "%,d", b / 1_000_000)

/** A remaining-time estimate from the running throughput, or null when there is no rate yet. */
fun timeLeft(remaining: Long, bps: Long): String? {
    if (bps <= 0L) return null
    // Whole seconds, truncated. For example, 150 MB left at 2 MB/s gives 75 s.
    val s = remaining / bps
    return when {
        // Under one second still shows "1 s", never "0 s".
        s < 60 -> "${s.coerceAtLeast(1)} s"
        // Rounds to the nearest minute: 75 s gives 1 min and 90 s gives 2 min. Hours below
        // truncate: 3725 s gives 1 h 2 min.
        s < 3600 -> "${(s + 30) / 60} min"
        else -> "${s / 3600} h ${(s % 3600) / 60} min"
    }
}

/** Status line, progress fraction (null for none) and colour for a download state, or null when
 *  there is nothing to show. */
fun downloadView(
    s: RestoreImageDownload.State,
    fetchedHere: Boolean,
    holdsImage: Boolean,
): Triple<String, Float?, Color>? =
    when (s) {
        is RestoreImageDownload.State.Busy ->
            when (val p = s.progress) {
                RestoreImage.Progress.Checking ->
                    Triple("Checking for a new image…", 0f, Seq1.display(0.7f))
                is RestoreImage.Progress.Downloading -> {
                    // With no measured rate, both the rate and the time left are omitted.
                    val rate =
                        if (p.bytesPerSec > 0) " · %.1f MB/s".format(Locale.UK, p.bytesPerSec / 1e6)
                        else ""
                    val eta = timeLeft(p.total - p.done, p.bytesPerSec)?.let { " · $it left" } ?: ""
                    Triple(
                        "${mb(p.done)} / ${mb(p.total)} MB$rate$eta",
                        p.done.toFloat() / p.total,
                        Seq1.display(0.7f),
                    )
                }
                is RestoreImage.Progress.Retrying ->
                    Triple(
                        "Connection dropped · resuming in ${p.inSecs} s · ${mb(p.done)} MB kept",
                        p.done.toFloat() / p.total,
                        Seq1.Amber300,
                    )
                is RestoreImage.Progress.Verifying ->
                    Triple(
                        "Checking the download against its signature…",
                        if (p.total > 0) p.done.toFloat() / p.total else 0f,
                        Seq1.display(0.7f),
                    )
            }
        is RestoreImageDownload.State.Failed ->
            Triple(
                if (s.kept > 0)
                    "Download paused. ${mb(s.kept)} MB kept; it carries on by itself, or tap RESUME."
                else s.message + " Tap FETCH NOW to try again.",
                null,
                Seq1.Amber300,
            )
        // Shown only when the fetch started on this device. Otherwise nothing is shown.
        RestoreImageDownload.State.AwaitingCosign ->
            if (fetchedHere)
                Triple(
                    if (holdsImage)
                        "A new image is waiting for your co-signature; this device keeps the one it has."
                    else
                        "The image is waiting for your co-signature. Co-sign it, then tap FETCH NOW.",
                    null,
                    Seq1.Amber300,
                )
            else null
        is RestoreImageDownload.State.Done ->
            if (fetchedHere)
                Triple(
                    if (s.updated) "Downloaded and checked: image ${s.version}."
                    else "Up to date.",
                    null,
                    Seq1.Teal,
                )
            else null
        // Idle shows no status line.
        RestoreImageDownload.State.Idle -> null
    }
