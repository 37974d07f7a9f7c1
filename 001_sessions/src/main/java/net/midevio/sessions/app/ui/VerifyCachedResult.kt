/*
 * Runs cached-image verification for a key, captures any thrown exception in the Result, and turns
 * callback counts into job progress.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.jobs.DurableJobs
import net.midevio.sessions.app.recover.RestoreImage

internal suspend fun verifyCachedResult(
    app: AppHost,
    key: String,
    held: RestoreImage.Pointer?,
    handle: DurableJobs.Handle,
): Result<RestoreImage.Cached?> = runCatching {
    RestoreImage.verifyCached(app.storageDir, app.identityPubkey, key) { n ->
        if (held != null) {
            val total = held.bytes ?: 0L
            // Progress is skipped when the held size is null or zero, which avoids dividing by
            // zero; n=512 with total=2048 reports 0.25.
            if (total > 0) {
                handle.progress(n.toFloat() / total.toFloat(), "Checking the image signature and hash…")
            }
        }
    }
}
